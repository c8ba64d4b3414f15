-- Multi-column ledger (job 18). One org and book (local currency CNY), periods 2024-1 to 2024-3 and 2025-1.
-- Accounts (id number name): 100 1001 Cash; 300 6602 Admin expenses (parent) with 301 6602.01 Salaries,
-- 302 6602.02 Travel, 303 6602.03 Office; 120 1122 Receivables (parent) with 121 1122.01 Trade and
-- 122 1122.02 Other; 200 6001 Revenue (credit side). Customers (assist f0001, groups 1001-1003):
-- 1 Alpha, 2 Beta, 3 Gamma.
-- Posted vouchers: 2024-1 V001 Dr 6602.01 1000, V002 Dr 6602.02 300, V008 Dr 1122.01 Alpha 500 / Cr 6001,
-- V011 Cr 1122.02 Alpha 200 (advance); 2024-2 V003 Dr 6602.01 1000, V004 Dr 6602.01 50 + Dr 6602.02 200,
-- V009 Dr 1122.01 Alpha 300 + Beta 700 / Cr 6001 1000; 2024-3 V005 Dr 6602.02 150, V006 Cr 6602.02 40,
-- V010 Cr 1122.01 Alpha 400; 2025-1 V012 Dr 6602.01 80. The other side of each is 1001 or 6001.
-- Unposted: 2024-2 V007 Dr 6602.03 999. Opening 2024: 1122.01 Alpha 200.
-- Schemes: 1 on 6602 (entries 6602, 6602.01, .02, .03, debit); 2 split on 6602.01 and .02;
-- 3 on 1122 by customer (Alpha, Beta, Gamma, debit); 4 the same split (Alpha, Beta); 5 on 1122.02 by
-- customer (Alpha, credit): opening, year totals and balance credit 200 at 2024-2 and 2024-3.
-- Hand count, scheme 1, 2024-2..2024-3 (columns 01/02/03, running balance):
--   opening 1000/300/0, 1300 | V003 1000, 2300 | V004 50/200, 2550 | period 1050/200, debit 1250 |
--   year 2050/500, debit 2550 | V005 0/150, 2700 | V006 0/-40, 2660 | period 0/110, debit 150 credit 40 |
--   year 2050/610, debit 2700 credit 40; 6602.03 has nothing posted: its column goes when zero columns hide.
-- Scheme 3, same periods (Alpha/Beta/Gamma): opening 500 (700 on 1122.01 less the 200 advance)/0/0, 500 |
--   V009 300/700, 1500 | period 300/700 | year 600/700, debit 1500 credit 200 | V010 -400, 1100 |
--   period -400, credit 400 | year 200/700, debit 1500 credit 600.
-- Scheme 4: the opening row folds Alpha's 700 debit and 200 credit into 500 debit.
-- gl_balance holds one row per balance key and period with movement (or opening balance); endperiod
-- is the period of the key's next row, 99999999999 while there is none.
-- the customer assist dimension
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
(120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
(120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
(120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0'),
(120250001, '202501', '2025-1', 1, 2025, 1, '2025-01-01', '2025-01-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc) values
(100, 100, '1001', 'Cash', 'Cash', '1001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(300, 300, '6602', 'Admin expenses', 'Admin expenses', '6602', 0, 1, '0', '2000-01-01', '2999-12-31', 1, '1', '1'),
(301, 301, '6602.01', 'Salaries', 'Salaries', '6602_6602.01', 300, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(302, 302, '6602.02', 'Travel', 'Travel', '6602_6602.02', 300, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(303, 303, '6602.03', 'Office', 'Office', '6602_6602.03', 300, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(120, 120, '1122', 'Receivables', 'Receivables', '1122', 0, 1, '0', '2000-01-01', '2999-12-31', 1, '1', '1'),
(121, 121, '1122.01', 'Trade', 'Trade', '1122_1122.01', 120, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(122, 122, '1122.02', 'Other', 'Other', '1122_1122.02', 120, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1'),
(200, 200, '6001', 'Revenue', 'Revenue', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fstartperiodid, fcurperiodid) values (1, 1, 1, 1, 1, 1, 120240001, 120240003);
-- the customer assist dimension
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values (1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_bd_customer (fid, fnumber, fname) values
(1, 'C01', 'Alpha'),
(2, 'C02', 'Beta'),
(3, 'C03', 'Gamma');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values
(1001, 'f0001', 1),
(1002, 'f0001', 2),
(1003, 'f0001', 3);
-- vouchers
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate) values
(1, 1, 1, 120240001, 'V001', 'C', 0, 1, '2024-01-15'),
(2, 1, 1, 120240001, 'V002', 'C', 0, 1, '2024-01-20'),
(8, 1, 1, 120240001, 'V008', 'C', 0, 1, '2024-01-08'),
(11, 1, 1, 120240001, 'V011', 'C', 0, 1, '2024-01-28'),
(3, 1, 1, 120240002, 'V003', 'C', 0, 1, '2024-02-10'),
(4, 1, 1, 120240002, 'V004', 'C', 0, 1, '2024-02-18'),
(7, 1, 1, 120240002, 'V007', 'A', 0, 1, '2024-02-25'),
(9, 1, 1, 120240002, 'V009', 'C', 0, 1, '2024-02-12'),
(5, 1, 1, 120240003, 'V005', 'C', 0, 1, '2024-03-05'),
(6, 1, 1, 120240003, 'V006', 'C', 0, 1, '2024-03-12'),
(10, 1, 1, 120240003, 'V010', 'C', 0, 1, '2024-03-20'),
(12, 1, 1, 120250001, 'V012', 'C', 0, 1, '2025-01-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fassgrpid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal) values
(11, 1, 1, 301, 0, 1, '1', 'Salaries Jan', 1000, 0, 1000, 0),
(12, 1, 2, 100, 0, 1, '-1', 'Salaries Jan', 0, 1000, 0, 1000),
(21, 2, 1, 302, 0, 1, '1', 'Trip Jan', 300, 0, 300, 0),
(22, 2, 2, 100, 0, 1, '-1', 'Trip Jan', 0, 300, 0, 300),
(81, 8, 1, 121, 1001, 1, '1', 'Sale Alpha', 500, 0, 500, 0),
(82, 8, 2, 200, 0, 1, '-1', 'Sale Alpha', 0, 500, 0, 500),
(111, 11, 1, 100, 0, 1, '1', 'Advance Alpha', 200, 0, 200, 0),
(112, 11, 2, 122, 1001, 1, '-1', 'Advance Alpha', 0, 200, 0, 200),
(31, 3, 1, 301, 0, 1, '1', 'Salaries Feb', 1000, 0, 1000, 0),
(32, 3, 2, 100, 0, 1, '-1', 'Salaries Feb', 0, 1000, 0, 1000),
(41, 4, 1, 301, 0, 1, '1', 'Bonus and trip', 50, 0, 50, 0),
(42, 4, 2, 302, 0, 1, '1', 'Bonus and trip', 200, 0, 200, 0),
(43, 4, 3, 100, 0, 1, '-1', 'Bonus and trip', 0, 250, 0, 250),
(71, 7, 1, 303, 0, 1, '1', 'Office, not posted', 999, 0, 999, 0),
(72, 7, 2, 100, 0, 1, '-1', 'Office, not posted', 0, 999, 0, 999),
(91, 9, 1, 121, 1001, 1, '1', 'Sales Feb', 300, 0, 300, 0),
(92, 9, 2, 121, 1002, 1, '1', 'Sales Feb', 700, 0, 700, 0),
(93, 9, 3, 200, 0, 1, '-1', 'Sales Feb', 0, 1000, 0, 1000),
(51, 5, 1, 302, 0, 1, '1', 'Trip Mar', 150, 0, 150, 0),
(52, 5, 2, 100, 0, 1, '-1', 'Trip Mar', 0, 150, 0, 150),
(61, 6, 1, 100, 0, 1, '1', 'Trip refund', 40, 0, 40, 0),
(62, 6, 2, 302, 0, 1, '-1', 'Trip refund', 0, 40, 0, 40),
(101, 10, 1, 100, 0, 1, '1', 'Alpha pays', 400, 0, 400, 0),
(102, 10, 2, 121, 1001, 1, '-1', 'Alpha pays', 0, 400, 0, 400),
(121, 12, 1, 301, 0, 1, '1', 'Salaries Jan', 80, 0, 80, 0),
(122, 12, 2, 100, 0, 1, '-1', 'Salaries Jan', 0, 80, 0, 80);
-- balances of the accounts the schemes read
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount) values
(1, 1, 1, 1, 120240001, 120240002, 301, 1, 0, 0, 0, 1000, 1000, 0, 0, 1000, 1000, 0, 0, 1000, 1000, 1),
(2, 1, 1, 1, 120240002, 120250001, 301, 1, 0, 1000, 1000, 1050, 1050, 0, 0, 2050, 2050, 0, 0, 2050, 2050, 1),
(3, 1, 1, 1, 120250001, 99999999999, 301, 1, 0, 2050, 2050, 80, 80, 0, 0, 80, 80, 0, 0, 2130, 2130, 1),
(4, 1, 1, 1, 120240001, 120240002, 302, 1, 0, 0, 0, 300, 300, 0, 0, 300, 300, 0, 0, 300, 300, 1),
(5, 1, 1, 1, 120240002, 120240003, 302, 1, 0, 300, 300, 200, 200, 0, 0, 500, 500, 0, 0, 500, 500, 1),
(6, 1, 1, 1, 120240003, 99999999999, 302, 1, 0, 500, 500, 150, 150, 40, 40, 650, 650, 40, 40, 610, 610, 1),
(7, 1, 1, 1, 120240001, 120240002, 121, 1, 1001, 200, 200, 500, 500, 0, 0, 500, 500, 0, 0, 700, 700, 1),
(8, 1, 1, 1, 120240002, 120240003, 121, 1, 1001, 700, 700, 300, 300, 0, 0, 800, 800, 0, 0, 1000, 1000, 1),
(9, 1, 1, 1, 120240003, 99999999999, 121, 1, 1001, 1000, 1000, 0, 0, 400, 400, 800, 800, 400, 400, 600, 600, 1),
(10, 1, 1, 1, 120240002, 99999999999, 121, 1, 1002, 0, 0, 700, 700, 0, 0, 700, 700, 0, 0, 700, 700, 1),
(11, 1, 1, 1, 120240001, 99999999999, 122, 1, 1001, 0, 0, 0, 0, 200, 200, 0, 0, 200, 200, -200, -200, 1);
-- the schemes (type 0 by account, 1 by assist value; currency 0 the local currency; entry dc 1 debit, 0 credit, 2 both)
insert into t_gl_multcol_scheme (fid, fnumber, fname, forgid, fbooktypeid, fcurrency, faccountid, ftype, ffieldnameid) values
(1, 'S1', 'Admin expenses', 1, 1, '0', 300, '0', null),
(2, 'S2', 'Admin expenses split', 1, 1, '0', 300, '0', null),
(3, 'S3', 'Receivables by customer', 1, 1, '0', 120, '1', 1),
(4, 'S4', 'Receivables by customer split', 1, 1, '0', 120, '1', 1),
(5, 'S5', 'Other receivables by customer', 1, 1, '0', 122, '1', 1);
insert into t_gl_multcol_schemeentry (fentryid, fid, fseq, fdc, faccountnumid, fvalueid) values
(10, 1, 0, '1', 300, 0),
(11, 1, 1, '1', 301, 0),
(12, 1, 2, '1', 302, 0),
(13, 1, 3, '1', 303, 0),
(20, 2, 0, '2', 301, 0),
(21, 2, 1, '2', 302, 0),
(30, 3, 0, '1', 0, 1),
(31, 3, 1, '1', 0, 2),
(32, 3, 2, '1', 0, 3),
(40, 4, 0, '2', 0, 1),
(41, 4, 1, '2', 0, 2),
(50, 5, 0, '0', 0, 1);
