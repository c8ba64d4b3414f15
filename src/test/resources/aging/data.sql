-- Aging schedule and reciprocal aging detail (jobs 11 and 12): org A (1), main book (1), local
-- currency CNY (1), USD (2); monthly periods 2024-01 to 2024-07. Accounts: receivable 1122 with its
-- leaf 1122.01 (master 112201, customer f0001 with reciprocal check), other receivable 1221
-- (customer, reciprocal initialisation not ended), payable 2202 (credit balance, supplier f0002).
-- Current-account items (gl_acccurrent), booked by the cutoff 2024-06-30 unless said:
--   1122.01 Alpha CNY: A1 Dr 1000 biz 01-15 due 02-14; A2 Dr 500 biz 03-10 due 04-09;
--     A3 Cr 1200 biz 04-20 (receipt); A4 Dr 800 biz 06-05 due 07-05; A5 Dr 250 biz 06-28 due 08-27;
--     A6 Dr 999 booked 07-02 (after the cutoff, left out).
--   1122.01 Beta: B1 USD 300 = CNY 2130 biz 05-20 due 06-19; B2 CNY Dr 400 biz 02-01 due 03-02.
--   2202 Gamma CNY: P1 Cr 600 biz 05-10 due 06-09; P2 Dr 100 biz 05-31 (payment).
-- Hand count, write-off oldest first: A3 clears A1 (1000) and 200 of A2, so Alpha keeps A2 300,
-- A4 800, A5 250 (1350); Beta keeps B2 400 and B1 300 USD = 2130; Gamma keeps P1 500 (positive:
-- a payable's open credit). Days to the aging date 2024-06-30 by due date: A2 82, A4 -5, A5 -58,
-- B2 120, B1 11, P1 21; by business date: A2 112, A4 25, A5 2, B2 150, B1 41, P1 51.
-- Overdue ranges 30,60,90 (1-30, 31-60, 61-90, 91-) and undue ranges 30,60 (0-30, 31-60, 61-)
-- by due date: CNY overdue 61-90 300 (A2), 91- 400 (B2), undue 0-30 800 (A4), 31-60 250 (A5);
-- CNY total 1750 = undue 1050 + overdue 700; USD 300 (2130) overdue 1-30.
-- Common-assist table 1 of the book (project, comassist1): A2 and A4 carry project 7.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2), (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
(120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
(120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
(120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0'),
(120240004, '202404', '2024-4', 1, 2024, 4, '2024-04-01', '2024-04-30', '0'),
(120240005, '202405', '2024-5', 1, 2024, 5, '2024-05-01', '2024-05-31', '0'),
(120240006, '202406', '2024-6', 1, 2024, 6, '2024-06-01', '2024-06-30', '0'),
(120240007, '202407', '2024-7', 1, 2024, 7, '2024-07-01', '2024-07-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fisendinit, fenable)
values (1, 1, 1, 1, 1, 1, '1', '1');

-- assist types and values: customers Alpha (1), Beta (2); supplier Gamma (3)
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer'),
('bd_supplier', 'bd_supplier', 'Supplier'), ('bd_project', 'bd_project', 'Project');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid)
values (1, 'CUST', 'Customer', 'f0001', '1', 'bd_customer'), (2, 'SUPP', 'Supplier', 'f0002', '1', 'bd_supplier');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha'), (2, 'C002', 'Beta');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1), (502, 'f0001', 2), (503, 'f0002', 3);
insert into t_gl_comassisttable (fid, forgid, fbooktypeid) values (1, 1, 1);
insert into t_gl_comassistentry (fentryid, fid, fseq, fname, fvaluesourceid) values (1, 1, 1, 'Project', 'bd_project');

-- accounts (in force since 1900) and their check items
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccheck, fisassist) values
(1122, 1122, '1122', 'Receivable', 'Receivable', '1122', 0, 1, '0', '1900-01-01', '2999-12-31', 1, '1', '1', '0', '0'),
(112201, 112201, '1122.01', 'Receivable trade', 'Receivable_Receivable trade', '1122_1122.01', 1122, 2, '1', '1900-01-01', '2999-12-31', 1, '1', '1', '1', '1'),
(1221, 1221, '1221', 'Other receivable', 'Other receivable', '1221', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1', '1', '1'),
(2202, 2202, '2202', 'Payable', 'Payable', '2202', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1', '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fenaccheck) values
(1, 112201, 1, 1, '1', '1'), (2, 1221, 1, 1, '1', '1'), (3, 2202, 1, 2, '1', '1');
insert into t_gl_reciprocalinit (fid, forgid, fbooktypeid, faccounttableid, faccountid, fisendinit, fendinitperiodid) values
(1, 1, 1, 1, 112201, '1', 120240001), (2, 1, 1, 1, 2202, '1', 120240001), (3, 1, 1, 1, 1221, '0', 0);

-- current-account items
insert into t_gl_acccurrent (fid, forgid, fbooktypeid, fperiodid, faccountid, fcurrencyid, fvoucherid, fbookeddate, fbizdate, fexpiredate, fbiznum, fdescription, fentrydc, famountfor, famountlocal, fassgrpid, fcomassist1) values
(1, 1, 1, 120240001, 112201, 1, 11, '2024-01-15', '2024-01-15', '2024-02-14', 'INV-A1', 'Invoice A1', '1', 1000, 1000, 501, 0),
(2, 1, 1, 120240003, 112201, 1, 12, '2024-03-10', '2024-03-10', '2024-04-09', 'INV-A2', 'Invoice A2', '1', 500, 500, 501, 7),
(3, 1, 1, 120240004, 112201, 1, 13, '2024-04-20', '2024-04-20', '2024-04-20', 'RCV-A3', 'Receipt A3', '-1', 1200, 1200, 501, 0),
(4, 1, 1, 120240006, 112201, 1, 14, '2024-06-05', '2024-06-05', '2024-07-05', 'INV-A4', 'Invoice A4', '1', 800, 800, 501, 7),
(5, 1, 1, 120240006, 112201, 1, 15, '2024-06-28', '2024-06-28', '2024-08-27', 'INV-A5', 'Invoice A5', '1', 250, 250, 501, 0),
(6, 1, 1, 120240007, 112201, 1, 16, '2024-07-02', '2024-07-02', '2024-08-01', 'INV-A6', 'Invoice A6', '1', 999, 999, 501, 0),
(7, 1, 1, 120240005, 112201, 2, 17, '2024-05-20', '2024-05-20', '2024-06-19', 'INV-B1', 'Invoice B1', '1', 300, 2130, 502, 0),
(8, 1, 1, 120240002, 112201, 1, 18, '2024-02-01', '2024-02-01', '2024-03-02', 'INV-B2', 'Invoice B2', '1', 400, 400, 502, 0),
(9, 1, 1, 120240005, 2202, 1, 19, '2024-05-10', '2024-05-10', '2024-06-09', 'PUR-P1', 'Purchase P1', '-1', 600, 600, 503, 0),
(10, 1, 1, 120240005, 2202, 1, 20, '2024-05-31', '2024-05-31', '2024-05-31', 'PAY-P2', 'Payment P2', '1', 100, 100, 503, 0);

-- balances at the end of June (the tree lists accounts with balances)
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal) values
(1, 1, 1, 1, 120240006, 99999999999, 112201, 1, 501, 1350, 1350),
(2, 1, 1, 1, 120240006, 99999999999, 112201, 1, 502, 400, 400),
(3, 1, 1, 1, 120240005, 99999999999, 112201, 2, 502, 300, 2130),
(4, 1, 1, 1, 120240005, 99999999999, 2202, 1, 503, -500, -500);
