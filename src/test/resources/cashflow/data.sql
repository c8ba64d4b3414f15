-- Cash flow report (job 9) and opening cash-flow items (job 10). Org 1 keeps book 1 (main book type
-- 1, CNY, cash flow from 2024-1); org 2 keeps no book. Cash-flow items (i inflow, o outflow):
--   01 Operating (i): 0101 Sales receipts (i), 0102 Payments for goods (o)
--   02 Investing (i): 0201 Payments for fixed assets (o, kept by assist value)
--   03 Supplementary (type 3): 0301 Net profit (the profit item)
-- Accounts: 1001 Cash, 1002 Bank, 1012 Cash equivalents, 1122, 1601, 2202, 6001 Revenue (profit and loss).
-- Common assist 1 of the book: Customer. Vouchers (posted), with the items of their cash entries:
--   V1 2024-01-10 Dr 1002 1000 (0101, customer Alpha) / Cr 6001 1000
--   V2 2024-01-20 Dr 2202 400 / Cr 1001 400 (0102)
--   V3 2024-02-05 Dr 1002 350 (0101, Beta) + Dr 1001 250 (0101, Beta) / Cr 1122 600  (one item, two entries)
--   V4 2024-02-20 Dr 1601 300 / Cr 1002 300 (0201, assist value customer Alpha: group 501)
--   V5 2024-02-25 Dr 2202 50 / Cr 1001 50 (0102; still in the cash flow log, not yet in gl_cashflow)
--   V6 2024-03-10 Dr 1601 700 / Cr 1002 700 (0201, customer Gamma: group 502)
--   V7 2024-03-15 Dr 1601 200 / Cr 1002 200 (0201, customer Delta: group 503)
-- Gamma is an internal unit (internal company Org B, enabled, status C); Alpha, Beta and Delta are not.
-- gl_cashflow holds the items' amounts per period (amount) and year to date (yearamount), a row per
-- key and period with movement; V1's revenue is the profit item's 1000 in 2024-1.
-- Opening: cash 2000, bank 5000, cash equivalents 500 at 2024-1.
--
-- Hand count, 2024-1 to 2024-2 by period (period / year to date):
--   0101 1000 + 600 = 1600 / 1600; 0102 400 + 50 (log) = 450 / 450; 01 net 1600 - 450 = 1150 / 1150
--   0201 300 / 300; 02 net -300 / -300; 0301 1000 / 1000 (03 the same; type 3 stays out of the net)
--   net increase 1600 - 450 - 300 = 850 / 850; opening cash and equivalents 7500 / 7500; closing 8350
--   cash end 1800 + 6050 = 7850, cash begin 7000, equivalents 500 and 500, net change 850.
-- 2024-2 only: 0101 600 / 1600; 0102 50 / 450; 0201 300 / 300; 0301 0 / 1000; net 250 / 850;
--   opening 1600 + 6000 + 500 = 8100 / 7500; closing 8350 / 8350; cash begin 7600 / 7000.
-- By date 2024-01-01 to 2024-02-15: V4 and V5 fall after the end date and are taken off:
--   0102 400 / 400; 0201 0 / 0; net 1200 / 1200; opening 7500; cash end 1850 + 6350 = 8200; closing 8700.
-- 2024-1 to 2024-3: 0201 300 + 700 + 200 = 1200; 02 net -1200; net increase -50; closing 7450; cash end
--   1800 + 5150 = 6950. Internal units: unshowinsidecf drops Gamma's 700: 0201 500, net increase 650,
--   closing 8150 (the cash balances, not kept by customer, stay); onlyshowinsidecf keeps only it: 0201 700,
--   the other items and the net profit none, net increase -700, opening 0, closing -700, cash balances 0.
--   By date to 2024-03-12 (V7 taken off): 0201 1000, unshowinsidecf 300, onlyshowinsidecf 700.
-- Opening cash-flow items (gl_initcashflow, the row with tabdelete 1 does not count):
--   0101 800, 0102 300, 0201 100 (assist value Alpha); 01 net 500, 02 net -100, net increase 400.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A'), (2, 'B', 'Org B');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype, forgview) values (1, '01', 'Main book', '1', 1),
(2, '02', 'Second book', '2', 1);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
(120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
(120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
(120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype, fparentid, flevel) values (1, 'ASSET', 'Assets', '1', 0, 1),
(4, 'PL', 'Profit and loss', '4', 0, 1);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate,
  faccounttableid, fenable, fdc, faccounttypeid, fpltype, fiscash, fisbank, fiscashequivalent) values
(100, 100, '1001', 'Cash', '1001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1, '0', '1', '0', '0'),
(110, 110, '1002', 'Bank', '1002', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1, '0', '0', '1', '0'),
(115, 115, '1012', 'Cash equivalents', '1012', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1, '0', '0', '0', '1'),
(120, 120, '1122', 'Receivables', '1122', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1, '0', '0', '0', '0'),
(160, 160, '1601', 'Fixed assets', '1601', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1, '0', '0', '0', '0'),
(130, 130, '2202', 'Payables', '2202', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', 1, '0', '0', '0', '0'),
(200, 200, '6001', 'Revenue', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', 4, '1', '0', '0', '0');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fstartperiodid,
  fcurperiodid, fcashinitperiodid) values (1, 1, 1, 1, 1, 1, 120240001, 120240002, 120240001);
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha'), (2, 'C002', 'Beta');
insert into t_bd_customer (fid, fnumber, fname, finternal_companyid, fenable, fstatus) values
(3, 'C003', 'Gamma', 2, '1', 'C'), (4, 'C004', 'Delta', 0, '1', 'C');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values
(1, 'CUST', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1), (502, 'f0001', 3), (503, 'f0001', 4);
insert into t_gl_comassisttable (fid, forgid, fbooktypeid) values (1, 1, 1);
insert into t_gl_comassistentry (fentryid, fid, fseq, fname, fvaluesourceid) values (1, 1, 1, 'Customer', 'bd_customer');
insert into t_gl_cashflowitem (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, ftype, fdirection,
  fisprefit, fisscheduleitem, fisassist, fstartdate, fenddate, fcreateorgid) values
(101, 101, '01', 'Operating', '01', 0, 1, '0', '1', 'i', '0', '0', '0', '2000-01-01', '2999-12-31', 1),
(111, 111, '0101', 'Sales receipts', '01_0101', 101, 2, '1', '1', 'i', '0', '0', '0', '2000-01-01', '2999-12-31', 1),
(112, 112, '0102', 'Payments for goods', '01_0102', 101, 2, '1', '1', 'o', '0', '0', '0', '2000-01-01', '2999-12-31', 1),
(102, 102, '02', 'Investing', '02', 0, 1, '0', '1', 'i', '0', '0', '0', '2000-01-01', '2999-12-31', 1),
(121, 121, '0201', 'Payments for fixed assets', '02_0201', 102, 2, '1', '1', 'o', '0', '0', '1', '2000-01-01', '2999-12-31', 1),
(103, 103, '03', 'Supplementary', '03', 0, 1, '0', '3', 'i', '0', '1', '0', '2000-01-01', '2999-12-31', 1),
(131, 131, '0301', 'Net profit', '03_0301', 103, 2, '1', '3', 'i', '1', '1', '0', '2000-01-01', '2999-12-31', 1);
-- vouchers: entries without a cash-flow item carry item 0
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, flocalcurid, fbookeddate) values
(1, 1, 1, 120240001, 'V1', 'C', 1, '2024-01-10'), (2, 1, 1, 120240001, 'V2', 'C', 1, '2024-01-20'),
(3, 1, 1, 120240002, 'V3', 'C', 1, '2024-02-05'), (4, 1, 1, 120240002, 'V4', 'C', 1, '2024-02-20'),
(5, 1, 1, 120240002, 'V5', 'C', 1, '2024-02-25'), (6, 1, 1, 120240003, 'V6', 'C', 1, '2024-03-10'),
(7, 1, 1, 120240003, 'V7', 'C', 1, '2024-03-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal,
  fmaincfitemid, fmaincfassgrpid, fmaincfamount, fmaincforiamount, fsuppcfitemid, fcomassist1) values
(11, 1, 1, 110, 1, 1000, 0, 1000, 0, 111, 0, 1000, 1000, 0, 1), (12, 1, 2, 200, 1, 0, 1000, 0, 1000, 0, 0, 0, 0, 0, 0),
(21, 2, 1, 130, 1, 400, 0, 400, 0, 0, 0, 0, 0, 0, 0), (22, 2, 2, 100, 1, 0, 400, 0, 400, 112, 0, 400, 400, 0, 0),
(31, 3, 1, 110, 1, 350, 0, 350, 0, 111, 0, 350, 350, 0, 2), (32, 3, 2, 100, 1, 250, 0, 250, 0, 111, 0, 250, 250, 0, 2),
(33, 3, 3, 120, 1, 0, 600, 0, 600, 0, 0, 0, 0, 0, 0),
(41, 4, 1, 160, 1, 300, 0, 300, 0, 0, 0, 0, 0, 0, 0), (42, 4, 2, 110, 1, 0, 300, 0, 300, 121, 501, 300, 300, 0, 0),
(51, 5, 1, 130, 1, 50, 0, 50, 0, 0, 0, 0, 0, 0, 0), (52, 5, 2, 100, 1, 0, 50, 0, 50, 112, 0, 50, 50, 0, 0),
(61, 6, 1, 160, 1, 700, 0, 700, 0, 0, 0, 0, 0, 0, 0), (62, 6, 2, 110, 1, 0, 700, 0, 700, 121, 502, 700, 700, 0, 0),
(71, 7, 1, 160, 1, 200, 0, 200, 0, 0, 0, 0, 0, 0, 0), (72, 7, 2, 110, 1, 0, 200, 0, 200, 121, 503, 200, 200, 0, 0);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid,
  fassgrpid, fcomassist1, fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor,
  fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal) values
(1, 1, 1, 1, 120240001, 120240002, 100, 1, 0, 0, 2000, 2000, 0, 0, 400, 400, 0, 0, 400, 400, 1600, 1600),
(2, 1, 1, 1, 120240002, 99999999999, 100, 1, 0, 0, 1600, 1600, 250, 250, 50, 50, 250, 250, 450, 450, 1800, 1800),
(3, 1, 1, 1, 120240001, 120240002, 110, 1, 0, 0, 5000, 5000, 1000, 1000, 0, 0, 1000, 1000, 0, 0, 6000, 6000),
(4, 1, 1, 1, 120240002, 120240003, 110, 1, 0, 0, 6000, 6000, 350, 350, 300, 300, 1350, 1350, 300, 300, 6050, 6050),
(7, 1, 1, 1, 120240003, 99999999999, 110, 1, 0, 0, 6050, 6050, 0, 0, 900, 900, 1350, 1350, 1200, 1200, 5150, 5150),
(5, 1, 1, 1, 120240001, 99999999999, 115, 1, 0, 0, 500, 500, 0, 0, 0, 0, 0, 0, 0, 0, 500, 500),
(6, 1, 1, 1, 120240001, 99999999999, 200, 1, 0, 0, 0, 0, 0, 0, 1000, 1000, 0, 0, 1000, 1000, -1000, -1000);
insert into t_gl_cashflow (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fcfitemid, foricurrencyid, fassgrpid,
  fcomassist1, famount, famountfor, fyearamount, fyearamountfor) values
(1, 1, 1, 120240001, 99999999999, 111, 1, 0, 1, 1000, 1000, 1000, 1000),
(2, 1, 1, 120240002, 99999999999, 111, 1, 0, 2, 600, 600, 600, 600),
(3, 1, 1, 120240001, 99999999999, 112, 1, 0, 0, 400, 400, 400, 400),
(4, 1, 1, 120240002, 99999999999, 121, 1, 501, 0, 300, 300, 300, 300),
(5, 1, 1, 120240001, 99999999999, 131, 1, 0, 0, 1000, 1000, 1000, 1000),
(6, 1, 1, 120240003, 99999999999, 121, 1, 502, 0, 700, 700, 700, 700),
(7, 1, 1, 120240003, 99999999999, 121, 1, 503, 0, 200, 200, 200, 200);
insert into t_gl_cashflow_log (fid, forgid, fbooktypeid, fperiodid, fcfitemid, fcurrencyid, foricurrencyid, fassgrpid,
  fcomassist1, famount, famountfor, fcalculated) values
(1, 1, 1, 120240002, 112, 1, 1, 0, 0, 50, 50, '0'), (2, 1, 1, 120240002, 111, 1, 1, 0, 2, 600, 600, '1');
insert into t_gl_initcashflow (fid, forgid, fbooktypeid, fcfitemid, foricurrencyid, fassgrpid, fcomassist1, fyearamount,
  fyearamountfor, ftabdelete) values
(1, 1, 1, 111, 1, 0, 0, 800, 800, '0'), (2, 1, 1, 112, 1, 0, 0, 300, 300, '0'), (3, 1, 1, 121, 1, 501, 0, 100, 100, '0'),
(4, 1, 1, 111, 1, 0, 0, 50, 50, '1');
