-- Balance carry-over check (job 17): one org and book (base currency CNY, group currency HKD,
-- common assist 1 "Channel" from customers), checked at February 2024. Assist types: f0001
-- Customer (bd_customer), f0002 Department (orgs). Accounts (leaf, versions from 2024-02-01):
--   1122 Receivable   Jan: Customer (required);  Feb (id 1123): Customer and Department, both required
--   1002 Bank         Jan: none;                 Feb (id 1003): renamed, still none
--   2202 Payable      Jan: Customer;             Feb (id 2203): none
--   6602 Expenses     since 1900: Department (detail)
-- Departments: Sales (11) and Admin (13) under Org A (1); Sales has got a team, East (12).
-- Balances open at February (id, account, currency, assist, end amount for / local / group):
--   1 1122 CNY Alpha       1000 / 1000 / 1100     -> no required Department
--   2 1122 USD Alpha        100 /  720 /  780     -> no required Department
--   3 1002 CNY -           5000 / 5000 / 5500     (unchanged)
--   4 1002 USD -            200 / 1440 / 1560     (unchanged)
--   5 2202 USD Alpha        -50 / -360 / -390     -> Customer deleted (credit side 50 / 360 / 390)
--   6 6602 CNY Sales        300 /  300 /  330     -> tree value Sales got a subordinate
--   7 6602 CNY Admin        200 /  200 /  220     (Admin has none)
--   8 1122 CNY Alpha        999 (superseded in January: not open at February)
-- Business types: 1 flags 1, 2; 2 flags 5; 1,2 flags 1, 2, 5; 3 with flex.f0002 flags 6.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bos_org (fid, fnumber, fname, fparentid) values (11, 'A01', 'Sales', 1);
insert into t_bos_org (fid, fnumber, fname, fparentid) values (12, 'A0101', 'Sales East', 11);
insert into t_bos_org (fid, fnumber, fname, fparentid) values (13, 'A02', 'Admin', 1);
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (3, 'HKD', 'HK Dollar', 'HK$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid) values (1, 1, 1, 1, 1, 1);
insert into t_bd_localcurrencyconfig (fid, fnumber, forgid, fbooktypeid, fcurrencyid, fconversionmethod, fenable)
values (1, 'GrpLocalCurrency', 1, 1, 3, 'BASE', '1');
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer');
insert into t_bos_entityobject (fid, fnumber, fname) values ('bos_org', 'bos_org', 'Organisation');
insert into t_gl_comassisttable (fid, forgid, fbooktypeid) values (1, 1, 1);
insert into t_gl_comassistentry (fentryid, fid, fseq, fname, fvaluesourceid) values (1, 1, 1, 'Channel', 'bd_customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values (1, 'customer', 'Customer', 'f0001', '1', 'bd_customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values (2, 'dept', 'Department', 'f0002', '1', 'bos_org');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (502, 'f0002', 11);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (503, 'f0002', 13);
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fisassist)
values (1122, 1122, '1122', 'Receivable', '1122', '1', '1900-01-01', '2024-02-01', 1, '1', '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fisassist)
values (1123, 1122, '1122', 'Receivable', '1122', '1', '2024-02-01', '2999-12-31', 1, '1', '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (1002, 1002, '1002', 'Bank', '1002', '1', '1900-01-01', '2024-02-01', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (1003, 1002, '1002', 'Bank deposit', '1002', '1', '2024-02-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fisassist)
values (2202, 2202, '2202', 'Payable', '2202', '1', '1900-01-01', '2024-02-01', 1, '1', '-1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (2203, 2202, '2202', 'Payable', '2202', '1', '2024-02-01', '2999-12-31', 1, '1', '-1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fisassist)
values (6602, 6602, '6602', 'Expenses', '6602', '1', '1900-01-01', '2999-12-31', 1, '1', '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fisrequire) values (1, 1122, 1, 1, '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fisrequire) values (2, 1123, 1, 1, '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fisrequire) values (3, 1123, 2, 2, '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fisrequire) values (4, 2202, 1, 1, '1', '0');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fisrequire) values (5, 6602, 1, 2, '1', '0');
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fcomassist1, fendfor, fendlocal, fendgrplocal)
values (1, 1, 1, 1, 120240001, 99999999999, 1122, 1, 501, 1, 1000, 1000, 1100);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fcomassist1, fendfor, fendlocal, fendgrplocal)
values (2, 1, 1, 1, 120240001, 99999999999, 1122, 2, 501, 1, 100, 720, 780);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal, fendgrplocal)
values (3, 1, 1, 1, 120240001, 99999999999, 1002, 1, 0, 5000, 5000, 5500);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal, fendgrplocal)
values (4, 1, 1, 1, 120240001, 99999999999, 1002, 2, 0, 200, 1440, 1560);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal, fendgrplocal)
values (5, 1, 1, 1, 120240001, 99999999999, 2202, 2, 501, -50, -360, -390);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal, fendgrplocal)
values (6, 1, 1, 1, 120240001, 99999999999, 6602, 1, 502, 300, 300, 330);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fendfor, fendlocal, fendgrplocal)
values (7, 1, 1, 1, 120240001, 99999999999, 6602, 1, 503, 200, 200, 220);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid, fcomassist1, fendfor, fendlocal, fendgrplocal)
values (8, 1, 1, 1, 120231201, 120240001, 1122, 1, 501, 1, 999, 999, 999);
