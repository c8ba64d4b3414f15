-- Subsidiary ledger (jobs 5 and 6): org 1, local currency CNY (1), USD (2); periods 2024-1 to 2024-3.
-- Accounts: 1001 Cash (no data), 1122 Receivables (parent) with 1122.01 Customer A and 1122.02 Customer B (customer
-- assist f0001: C1 = group 701, C2 = group 702); 1002 Bank; 2221 VAT; 6001 Revenue and 4103 Profit
-- (credit side). Openings at 2024-1: 1122.01 1000; 1122.02 C1 300, C2 200; 1002 5000.
-- Vouchers (C posted, A not): V1 2024-01-05 Dr 1122.01 300 / Cr 6001 300;
-- V2 2024-01-05 Dr 1122.02 C1 200 / Cr 6001 150 / Cr 2221 50; V3 2024-01-18 Dr 1002 400 / Cr 1122.01 400;
-- V4 2024-01-18 Dr 1122.02 C2 USD 50 = 350 / Cr 6001 350; V7 2024-01-31 profit-and-loss carry-over
-- (source type 1) Dr 6001 800 / Cr 4103 800; V5 2024-02-10 Dr 1002 250 / Cr 1122.02 C1 250;
-- V6 2024-02-12 status A (not posted) Dr 1122.01 999 / Cr 6001 999; V8 2024-02-20 Dr 2221 80 / Cr 1002 80.
-- Hand count, ledger of 1122 (children summed), 2024-1..2024-2, base currency (balance, direction):
--   opening 1500 Dr | 01-05 V1 Dr 300 -> 1800, V2 Dr 200 -> 2000, day Dr 500 | 01-18 V3 Cr 400 -> 1600,
--   V4 Dr 350 -> 1950, day Dr 350 Cr 400 | period 1 Dr 850 Cr 400 -> 1950, year Dr 850 Cr 400 |
--   02-10 V5 Cr 250 -> 1700 | period 2 Dr 0 Cr 250 -> 1700, year Dr 850 Cr 650 |
--   total Dr 850 Cr 650 -> 1700 (1500 + 850 - 650).
-- All currencies: CNY ledger opening 1500, V1, V2, V3 -> 1600 (period 1 Dr 500 Cr 400), V5 -> 1350;
--   USD ledger opening 0, V4 Dr 350 (USD 50) -> 350.
-- Counter accounts: V1 -> 6001 300; V2 split -> 6001 150 and 2221 50; V3 -> 1002 400; V4 -> 6001 350;
--   V5 -> 1002 250.
-- 6001 Revenue, 2024-1..2024-2: opening 0; V1 Cr 300, V2 Cr 150, V4 Cr 350 -> 800 Cr; V7 Dr 800 -> 0;
--   with the carry-over taken out: V7 left out, closes 800 Cr; from 2024-2 with it taken out:
--   opening 800 Cr (the balance 0 less the carry-over), year Dr 0 Cr 800.
-- The v2 path keeps one ledger per leaf account: 1122.01 opening 1000, V1 -> 1300, V3 -> 900;
--   1122.02 opening 500, V2 -> 700, V4 -> 1050, V5 -> 800.
-- 2221 VAT changes side: V2 Cr 50 -> 50 Cr, period 1 50 Cr; V8 Dr 80 -> 30 Dr, period 2 30 Dr;
--   total Dr 80 Cr 50 -> 30 Dr.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2), (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
(120230012, '202312', '2023-12', 1, 2023, 12, '2023-12-01', '2023-12-31', '0'),
(120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
(120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
(120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fstartperiodid, fcurperiodid)
values (1, 1, 1, 1, 1, 1, 120240001, 120240002);
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', 'Journal');
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values (1, 'CUST', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C1', 'Customer one'), (2, 'C2', 'Customer two');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (701, 'f0001', 1), (702, 'f0001', 2);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc) values
(1001, 1001, '1001', 'Cash', '1001', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(1002, 1002, '1002', 'Bank', '1002', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(1122, 1122, '1122', 'Receivables', '1122', 0, 1, '0', '1900-01-01', '2999-12-31', 1, '1', '1'),
(11221, 11221, '1122.01', 'Customer A', '1122_1122.01', 1122, 2, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(11222, 11222, '1122.02', 'Customer B', '1122_1122.02', 1122, 2, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(2221, 2221, '2221', 'VAT', '2221', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1'),
(4103, 4103, '4103', 'Profit', '4103', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1'),
(6001, 6001, '6001', 'Revenue', '6001', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fenaccheck) values (1, 11222, 1, 1, '1', '1');

insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, fsourcetype, fbookeddate, fbizdate) values
(1, 1, 1, 120240001, 1, 'V1', 'C', '0', '2024-01-05', '2024-01-05'),
(2, 1, 1, 120240001, 1, 'V2', 'C', '0', '2024-01-05', '2024-01-05'),
(3, 1, 1, 120240001, 1, 'V3', 'C', '0', '2024-01-18', '2024-01-18'),
(4, 1, 1, 120240001, 1, 'V4', 'C', '0', '2024-01-18', '2024-01-18'),
(7, 1, 1, 120240001, 1, 'V7', 'C', '1', '2024-01-31', '2024-01-31'),
(5, 1, 1, 120240002, 1, 'V5', 'C', '0', '2024-02-10', '2024-02-10'),
(6, 1, 1, 120240002, 1, 'V6', 'A', '0', '2024-02-12', '2024-02-12'),
(8, 1, 1, 120240002, 1, 'V8', 'C', '0', '2024-02-20', '2024-02-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid) values
(11, 1, 1, 11221, 1, '1', 'Sale A', 300, 0, 300, 0, 1, 0), (12, 1, 2, 6001, 1, '-1', 'Sale A', 0, 300, 0, 300, 1, 0),
(21, 2, 1, 11222, 1, '1', 'Sale B', 200, 0, 200, 0, 1, 701), (22, 2, 2, 6001, 1, '-1', 'Sale B', 0, 150, 0, 150, 1, 0),
(23, 2, 3, 2221, 1, '-1', 'Sale B tax', 0, 50, 0, 50, 1, 0),
(31, 3, 1, 1002, 1, '1', 'Receipt A', 400, 0, 400, 0, 1, 0), (32, 3, 2, 11221, 1, '-1', 'Receipt A', 0, 400, 0, 400, 1, 0),
(41, 4, 1, 11222, 2, '1', 'Export B', 50, 0, 350, 0, 7, 702), (42, 4, 2, 6001, 1, '-1', 'Export B', 0, 350, 0, 350, 1, 0),
(71, 7, 1, 6001, 1, '1', 'Carry-over', 800, 0, 800, 0, 1, 0), (72, 7, 2, 4103, 1, '-1', 'Carry-over', 0, 800, 0, 800, 1, 0),
(51, 5, 1, 1002, 1, '1', 'Receipt B', 250, 0, 250, 0, 1, 0), (52, 5, 2, 11222, 1, '-1', 'Receipt B', 0, 250, 0, 250, 1, 701),
(61, 6, 1, 11221, 1, '1', 'Draft', 999, 0, 999, 0, 1, 0), (62, 6, 2, 6001, 1, '-1', 'Draft', 0, 999, 0, 999, 1, 0),
(81, 8, 1, 2221, 1, '1', 'Tax paid', 80, 0, 80, 0, 1, 0), (82, 8, 2, 1002, 1, '-1', 'Tax paid', 0, 80, 0, 80, 1, 0);

-- balances (posted vouchers only); endperiod is the period of the key's next row
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid, fassgrpid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount) values
(1, 1, 1, 1, 120240001, 99999999999, 11221, 1, 0, 0, 1000, 1000, 0, 300, 300, 0, 400, 400, 0, 300, 300, 0, 400, 400, 0, 900, 900, 0, 2),
(2, 1, 1, 1, 120240001, 120240002, 11222, 1, 0, 701, 300, 300, 0, 200, 200, 0, 0, 0, 0, 200, 200, 0, 0, 0, 0, 500, 500, 0, 1),
(3, 1, 1, 1, 120240002, 99999999999, 11222, 1, 0, 701, 500, 500, 0, 0, 0, 0, 250, 250, 0, 200, 200, 0, 250, 250, 0, 250, 250, 0, 1),
(4, 1, 1, 1, 120240001, 99999999999, 11222, 1, 0, 702, 200, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 200, 200, 0, 0),
(5, 1, 1, 1, 120240001, 99999999999, 11222, 2, 0, 702, 0, 0, 0, 50, 350, 0, 0, 0, 0, 50, 350, 0, 0, 0, 0, 50, 350, 0, 1),
(6, 1, 1, 1, 120240001, 120240002, 1002, 1, 0, 0, 5000, 5000, 0, 400, 400, 0, 0, 0, 0, 400, 400, 0, 0, 0, 0, 5400, 5400, 0, 1),
(7, 1, 1, 1, 120240002, 99999999999, 1002, 1, 0, 0, 5400, 5400, 0, 250, 250, 0, 80, 80, 0, 650, 650, 0, 80, 80, 0, 5570, 5570, 0, 2),
(8, 1, 1, 1, 120240001, 99999999999, 6001, 1, 0, 0, 0, 0, 0, 800, 800, 0, 800, 800, 0, 800, 800, 0, 800, 800, 0, 0, 0, 0, 4),
(9, 1, 1, 1, 120240001, 120240002, 2221, 1, 0, 0, 0, 0, 0, 0, 0, 0, 50, 50, 0, 0, 0, 0, 50, 50, 0, -50, -50, 0, 1),
(11, 1, 1, 1, 120240002, 99999999999, 2221, 1, 0, 0, -50, -50, 0, 80, 80, 0, 0, 0, 0, 80, 80, 0, 50, 50, 0, 30, 30, 0, 1),
(10, 1, 1, 1, 120240001, 99999999999, 4103, 1, 0, 0, 0, 0, 0, 0, 0, 0, 800, 800, 0, 0, 0, 0, 800, 800, 0, -800, -800, 0, 1);
