-- Account balance (jobs 1-3). Group 01 (org 1) over Org A (2) and Org B (3), Org C (4) apart and
-- without accounts assigned (bd_account_u); every org keeps a CNY book of type 1 from 2024-1.
-- Accounts (id = master id): 1001 Cash; 1122 Receivables > 1122.01 Domestic > 1122.01.01 Customers
-- (customer assist, groups 501 Alpha / 502 Beta) and 1122.01.02 Notes, 1122 > 1122.02 Foreign (USD);
-- 2202 Payables, 4001 Capital, 4103 Profit (credit side); 6001 Revenue (credit), 6602 Admin (debit);
-- 1122.03 Closed is disabled, so the default account filter extension keeps it out.
-- Opening at 2024-1: A 1001 1000, 1122.01.01 Alpha 2000 / Beta 800, 1122.02 USD 100 = 700, 4001 cr 4500;
-- B 1001 500, 4001 cr 500.
-- Posted vouchers: A 2024-1 V1 Dr 1122.01.01 Alpha 300 / Cr 6001 300; B 2024-1 V2 Dr 1001 200 / Cr 6001 200;
-- A 2024-2 V3 Dr 1001 500 / Cr 1122.01.01 Beta 500; A 2024-2 V4 Dr 1122.02 USD 20 = 140 / Cr 6001 140;
-- B 2024-2 V5 Dr 6602 80 / Cr 2202 80; A 2024-2 V6 carry-over (source 1) Dr 6001 440 / Cr 4103 440;
-- B 2024-3 V7 Dr 1001 100 / Cr 6001 100, posted but not yet in the balances (gl_balance_log, calculated 0).
-- Unposted: A 2024-2 U1 Dr 6602 50 / Cr 1001 50; the balances hold it (kept at voucher save), the
-- deduct extension takes it off again.
-- Hand count, org 1, 2024-1..2024-3, local (opening / debit / credit / closing, year = period):
--   1001        1500 / 800 / 0 / 2300 (Dr)       1122.01.01 2800 / 300 / 500 / 2600 (Alpha 2300, Beta 300)
--   1122.01.02  no data                          1122.01    = 1122.01.01     1122.02 700 / 140 / 0 / 840 (USD 100/20/0/120)
--   1122        3500 / 440 / 500 / 3440          2202 0 / 0 / 80 / Cr 80      4001 Cr 5000 / 0 / 0 / Cr 5000
--   4103        0 / 0 / 440 / Cr 440             6001 0 / 440 / 740 / Cr 300  6602 0 / 80 / 0 / 80
--   total (level-1 rows) opening 5000 / 5000, debit 1760, credit 1760, closing 5820 / 5820.
--   Without the deduct (hideunused): 1001 credit 50, closing 2250; 6602 debit 130, closing 130.
--   Without carry-over (issubstractpl): 6001 debit 0, closing Cr 740; 4103 credit 0, closing 0.
--   Org A alone: 1001 1000 / 500 / 0 / 1500; 6001 0 / 440 / 440 / 0; Org B: 1001 500 / 300 / 0 / 800.
insert into t_bos_org (fid, fnumber, fname, fparentid) values (1, '01', 'Group', 0), (2, '0101', 'Org A', 1),
  (3, '0102', 'Org B', 1), (4, '02', 'Org C', 0);
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2), (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
  (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
  (120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 3);
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate,
  fenddate, faccounttableid, fenable, fdc, fpltype, fisassist) values
  (100, 100, '1001', 'Cash', 'Cash', '1001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', '0', '0'),
  (110, 110, '1122', 'Receivables', 'Receivables', '1122', 0, 1, '0', '2000-01-01', '2999-12-31', 1, '1', '1', '0', '0'),
  (111, 111, '1122.01', 'Domestic', 'Receivables_Domestic', '1122_1122.01', 110, 2, '0', '2000-01-01', '2999-12-31', 1, '1', '1', '0', '0'),
  (112, 112, '1122.01.01', 'Customers', 'Receivables_Domestic_Customers', '1122_1122.01_1122.01.01', 111, 3, '1',
   '2000-01-01', '2999-12-31', 1, '1', '1', '0', '1'),
  (113, 113, '1122.01.02', 'Notes', 'Receivables_Domestic_Notes', '1122_1122.01_1122.01.02', 111, 3, '1', '2000-01-01',
   '2999-12-31', 1, '1', '1', '0', '0'),
  (114, 114, '1122.02', 'Foreign', 'Receivables_Foreign', '1122_1122.02', 110, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1', '0', '0'),
  (115, 115, '1122.03', 'Closed', 'Receivables_Closed', '1122_1122.03', 110, 2, '1', '2000-01-01', '2999-12-31', 1, '0', '1', '0', '0'),
  (200, 200, '2202', 'Payables', 'Payables', '2202', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', '0', '0'),
  (300, 300, '4001', 'Capital', 'Capital', '4001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', '0', '0'),
  (310, 310, '4103', 'Profit', 'Profit', '4103', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', '0', '0'),
  (400, 400, '6001', 'Revenue', 'Revenue', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', '1', '0'),
  (410, 410, '6602', 'Admin', 'Admin', '6602', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', '1', '0');
insert into t_bd_account_u (fid, fdataid, fuseorgid) select fid * 10 + o.org, fid, o.org from t_bd_account,
  (values (1), (2), (3)) o(org);
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values
  (1, 'CUST', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fenaccheck) values (1, 112, 1, 1, '1', '1');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha'), (2, 'C002', 'Beta');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1), (502, 'f0001', 2);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fstartperiodid,
  fcurperiodid, fisendinit, fenable) values (1, 1, 1, 1, 1, 1, 120240001, 120240003, '1', '1'),
  (2, 2, 1, 1, 1, 1, 120240001, 120240003, '1', '1'), (3, 3, 1, 1, 1, 1, 120240001, 120240003, '1', '1'),
  (4, 4, 1, 1, 1, 1, 120240001, 120240003, '1', '1');
-- vouchers (voucher id, entries id*10+seq)
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fsourcetype, fispost, flocalcurid,
  fbookeddate) values (1, 2, 1, 120240001, 'V1', 'C', '0', '1', 1, '2024-01-10'), (2, 3, 1, 120240001, 'V2', 'C', '0', '1', 1, '2024-01-12'),
  (3, 2, 1, 120240002, 'V3', 'C', '0', '1', 1, '2024-02-05'), (4, 2, 1, 120240002, 'V4', 'C', '0', '1', 1, '2024-02-08'),
  (5, 3, 1, 120240002, 'V5', 'C', '0', '1', 1, '2024-02-10'), (6, 2, 1, 120240002, 'V6', 'C', '1', '1', 1, '2024-02-29'),
  (7, 3, 1, 120240003, 'V7', 'C', '0', '1', 1, '2024-03-03'), (8, 2, 1, 120240002, 'U1', 'A', '0', '0', 1, '2024-02-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal,
  fcreditlocal, fassgrpid) values
  (11, 1, 1, 112, 1, '1', 300, 0, 300, 0, 501), (12, 1, 2, 400, 1, '-1', 0, 300, 0, 300, 0),
  (21, 2, 1, 100, 1, '1', 200, 0, 200, 0, 0), (22, 2, 2, 400, 1, '-1', 0, 200, 0, 200, 0),
  (31, 3, 1, 100, 1, '1', 500, 0, 500, 0, 0), (32, 3, 2, 112, 1, '-1', 0, 500, 0, 500, 502),
  (41, 4, 1, 114, 2, '1', 20, 0, 140, 0, 0), (42, 4, 2, 400, 1, '-1', 0, 140, 0, 140, 0),
  (51, 5, 1, 410, 1, '1', 80, 0, 80, 0, 0), (52, 5, 2, 200, 1, '-1', 0, 80, 0, 80, 0),
  (61, 6, 1, 400, 1, '1', 440, 0, 440, 0, 0), (62, 6, 2, 310, 1, '-1', 0, 440, 0, 440, 0),
  (71, 7, 1, 100, 1, '1', 100, 0, 100, 0, 0), (72, 7, 2, 400, 1, '-1', 0, 100, 0, 100, 0),
  (81, 8, 1, 410, 1, '1', 50, 0, 50, 0, 0), (82, 8, 2, 100, 1, '-1', 0, 50, 0, 50, 0);
-- balances: one row per key and period with an opening balance or movement, valid until the key's
-- next row (endperiod, 99999999999 while there is none); for = local except 1122.02
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid,
  fassgrpid, fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal,
  fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount) values
  (1, 2, 1, 1, 120240001, 120240002, 100, 1, 0, 1000, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 1000, 1000, 0),
  (2, 2, 1, 1, 120240002, 99999999999, 100, 1, 0, 1000, 1000, 500, 500, 50, 50, 500, 500, 50, 50, 1450, 1450, 2),
  (3, 2, 1, 1, 120240001, 99999999999, 112, 1, 501, 2000, 2000, 300, 300, 0, 0, 300, 300, 0, 0, 2300, 2300, 1),
  (4, 2, 1, 1, 120240001, 120240002, 112, 1, 502, 800, 800, 0, 0, 0, 0, 0, 0, 0, 0, 800, 800, 0),
  (5, 2, 1, 1, 120240002, 99999999999, 112, 1, 502, 800, 800, 0, 0, 500, 500, 0, 0, 500, 500, 300, 300, 1),
  (6, 2, 1, 1, 120240001, 120240002, 114, 2, 0, 100, 700, 0, 0, 0, 0, 0, 0, 0, 0, 100, 700, 0),
  (7, 2, 1, 1, 120240002, 99999999999, 114, 2, 0, 100, 700, 20, 140, 0, 0, 20, 140, 0, 0, 120, 840, 1),
  (8, 2, 1, 1, 120240001, 99999999999, 300, 1, 0, -4500, -4500, 0, 0, 0, 0, 0, 0, 0, 0, -4500, -4500, 0),
  (9, 2, 1, 1, 120240001, 120240002, 400, 1, 0, 0, 0, 0, 0, 300, 300, 0, 0, 300, 300, -300, -300, 1),
  (10, 2, 1, 1, 120240002, 99999999999, 400, 1, 0, -300, -300, 440, 440, 140, 140, 440, 440, 440, 440, 0, 0, 2),
  (11, 2, 1, 1, 120240002, 99999999999, 310, 1, 0, 0, 0, 0, 0, 440, 440, 0, 0, 440, 440, -440, -440, 1),
  (12, 2, 1, 1, 120240002, 99999999999, 410, 1, 0, 0, 0, 50, 50, 0, 0, 50, 50, 0, 0, 50, 50, 1),
  (13, 3, 1, 1, 120240001, 99999999999, 100, 1, 0, 500, 500, 200, 200, 0, 0, 200, 200, 0, 0, 700, 700, 1),
  (14, 3, 1, 1, 120240001, 99999999999, 300, 1, 0, -500, -500, 0, 0, 0, 0, 0, 0, 0, 0, -500, -500, 0),
  (15, 3, 1, 1, 120240001, 99999999999, 400, 1, 0, 0, 0, 0, 0, 200, 200, 0, 0, 200, 200, -200, -200, 1),
  (16, 3, 1, 1, 120240002, 99999999999, 410, 1, 0, 0, 0, 80, 80, 0, 0, 80, 80, 0, 0, 80, 80, 1),
  (17, 3, 1, 1, 120240002, 99999999999, 200, 1, 0, 0, 0, 0, 0, 80, 80, 0, 0, 80, 80, -80, -80, 1);
insert into t_gl_balance_log (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fcurrencyid, fassgrpid,
  fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fcount, fcalculated) values
  (1, 3, 1, 1, 120240003, 100, 1, 0, 100, 100, 0, 0, 1, '0'), (2, 3, 1, 1, 120240003, 400, 1, 0, 0, 0, 100, 100, 1, '0');
