-- Government budget difference summary (job 19). Two orgs (1, 2) with books of type 1, periods
-- 2024-1 to 2024-3; budget accounts 6001 (type A) and 7201 (type B), profit-and-loss accounts 4001
-- and 5001 (type 4), cash 1001 (type 1, never read). Difference items: 01 (root) > 01.01 (type 1,
-- budget income) > leaves 01.01.01 and 01.01.02 (type 1); leaf 01.02 (type 2, budget outcome).
--
-- Hand count for 2024-2 to 2024-2 (period amount / year amount):
--   1 budget surplus: credit 6001 500+200 - debit 7201 300+150 = 250; year 1500+200 - 900-150 = 650
--   difference items (log rows calculated '0' count, '1' does not):
--     01.01.01: org 1 50 (year 150) + org 2 log 10 (year 10) = 60 / 160
--     01.01.02: org 2 30 (year 30)                            = 30 / 30
--     01.02:    org 1 80 (year 280) + org 2 40 (year 40)      = 120 / 320
--     01.01 (sum of its leaves, sign kept)                    = 90 / 190
--     01 and 2 difference adjustment (type 1 taken off)       = -60-30+120 = 30 / -160-30+320 = 130
--   3 adjusted surplus: 250+30 = 280; year 650+130 = 780
--   4 financial surplus: credit 4001 400+180 - debit 5001 350+100+log 20 = 110;
--     year 1300+180 - 1050-100-20 = 310
--   5 difference: 280-110 = 170; year 780-310 = 470
-- By org (showorg=true): 01.01.01 org 1 50/150, org 2 10/10; 01.01.02 org 2 30/30;
--   01.02 org 1 80/280, org 2 40/40; the item totals and sections as above.
-- 2024-3 (no balances booked in it): every period amount 0, the year amounts those of 2024-2.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Unit A');
insert into t_bos_org (fid, fnumber, fname) values (2, 'B', 'Unit B');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (1, '1', 'Assets', '1');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (2, 'A', 'Budget income', 'A');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (3, 'B', 'Budget outcome', 'B');
insert into t_bd_accounttype (fid, fnumber, fname, faccounttype) values (4, '4', 'Income and expense', '4');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccounttypeid)
values (1001, 1001, '1001', 'Cash', '1001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 1);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccounttypeid)
values (6001, 6001, '6001', 'Budget appropriation income', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', 2);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccounttypeid)
values (7201, 7201, '7201', 'Budget expenditure', '7201', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 3);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccounttypeid)
values (4001, 4001, '4001', 'Appropriation revenue', '4001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', 4);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccounttypeid)
values (5001, 5001, '5001', 'Operating expense', '5001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', 4);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid) values (1, 1, 1, 1, 1, 1);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid) values (2, 2, 1, 1, 1, 1);
-- balances: org, period, end period, account, debit, credit, year debit, year credit
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fdebitlocal, fcreditlocal, fyeardebitlocal, fyearcreditlocal) values
(1, 1, 1, 1, 120240001, 120240002, 6001, 1, 0, 1000, 0, 1000),
(2, 1, 1, 1, 120240002, 99999999999, 6001, 1, 0, 500, 0, 1500),
(3, 1, 1, 1, 120240001, 120240002, 7201, 1, 600, 0, 600, 0),
(4, 1, 1, 1, 120240002, 99999999999, 7201, 1, 300, 0, 900, 0),
(5, 1, 1, 1, 120240001, 120240002, 4001, 1, 0, 900, 0, 900),
(6, 1, 1, 1, 120240002, 99999999999, 4001, 1, 0, 400, 0, 1300),
(7, 1, 1, 1, 120240001, 120240002, 5001, 1, 700, 0, 700, 0),
(8, 1, 1, 1, 120240002, 99999999999, 5001, 1, 350, 0, 1050, 0),
(9, 1, 1, 1, 120240002, 99999999999, 1001, 1, 5000, 0, 5000, 0),
(10, 2, 1, 1, 120240002, 99999999999, 6001, 1, 0, 200, 0, 200),
(11, 2, 1, 1, 120240002, 99999999999, 7201, 1, 150, 0, 150, 0),
(12, 2, 1, 1, 120240002, 99999999999, 4001, 1, 0, 180, 0, 180),
(13, 2, 1, 1, 120240002, 99999999999, 5001, 1, 100, 0, 100, 0);
insert into t_gl_balance_log (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fcurrencyid, fdebitlocal, fcreditlocal, fcalculated) values
(1, 2, 1, 1, 120240002, 5001, 1, 20, 0, '0'),
(2, 2, 1, 1, 120240002, 4001, 1, 0, 999, '1');
insert into t_gl_diffitem (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fdifftype) values
(1, 1, '01', 'Difference adjustment', '01', 0, 1, '0', ''),
(2, 2, '01.01', 'Budget income, no revenue', '01_01.01', 1, 2, '0', '1'),
(3, 3, '01.01.01', 'Receivables collected', '01_01.01_01.01.01', 2, 3, '1', '1'),
(4, 4, '01.01.02', 'Deposits received', '01_01.01_01.01.02', 2, 3, '1', '1'),
(5, 5, '01.02', 'Assets bought', '01_01.02', 1, 2, '1', '2');
-- difference balances: org, period, end period, item, amount, year amount
insert into t_gl_govdiffbal (fid, forgid, fbooktypeid, fperiodid, fendperiodid, fdiffitemid, famount, fyearamount) values
(1, 1, 1, 120240001, 120240002, 3, 100, 100),
(2, 1, 1, 120240002, 99999999999, 3, 50, 150),
(3, 1, 1, 120240001, 120240002, 5, 200, 200),
(4, 1, 1, 120240002, 99999999999, 5, 80, 280),
(5, 2, 1, 120240002, 99999999999, 4, 30, 30),
(6, 2, 1, 120240002, 99999999999, 5, 40, 40);
insert into t_gl_govdiffbal_log (fid, forgid, fbooktypeid, fperiodid, fdiffitemid, famount, fcalculated) values
(1, 2, 1, 120240002, 3, 10, '0'),
(2, 1, 1, 120240002, 4, 99, '1');
