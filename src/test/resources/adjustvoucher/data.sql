-- Exchange adjustment vouchers (job 14): one org and book (base currency CNY), January 2024 closed
-- at USD 7.2 and EUR 7.8. Receivable 1122 (debit nature, USD, customer assist optional) and payable
-- 2202 (credit nature, EUR), both adjusted for exchange; 6603 takes the gain or loss (not adjusted).
-- Adjustment voucher V001 (source type 2, posted) and its rate-log rows (balance before, by the
-- account's direction):
--   seq 1  1122 no customer  USD 100, before 700 (7.0), Dr 20 -> after 720, gain 20
--   seq 2  2202              EUR  50, before 380 (7.6), Cr 10 -> after 390, loss 10
--   seq 3  1122 Alpha (501)  USD  30, before 222 (7.4), Cr  6 -> after 216, loss 6
--   seq 4  6603 Cr 4 (the net gain; not an adjusted account, no log row)
-- Totals: gain 20, loss 16, net 4. Left out: V002 (ordinary voucher), V003 (adjustment, not
-- posted) and the group-currency log rows.
-- Group currency (mulcur=GrpLocalCurrency, HKD, converted from the base currency) closed at
-- USD 7.98 and EUR 8.4; V001 carries it in its group-currency fields, with log rows of its own:
--   seq 1  USD 100, before 780 (7.8), Dr 18  -> after 798,   gain 18
--   seq 2  EUR  50, before 430 (8.6), Dr 10  -> after 420,   gain 10 (a credit balance falls)
--   seq 3  USD  30, before 243 (8.1), Cr 3.6 -> after 239.4, loss 3.6
--   seq 4  6603 Cr 24.4
-- Totals: gain 28, loss 3.6, net 24.4. February has no adjustment.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (3, 'HKD', 'HK Dollar', 'HK$', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (4, 'EUR', 'Euro', '€', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fischangecurrency, fisassist)
values (1122, 1122, '1122', 'Receivable', 'Receivable', '1122', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fischangecurrency)
values (2202, 2202, '2202', 'Payable', 'Payable', '2202', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fischangecurrency, fpltype)
values (6603, 6603, '6603', 'Exchange gain or loss', 'Exchange gain or loss', '6603', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1', '0', '1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid) values (1, 1, 1, 1, 1, 1);
insert into t_bd_localcurrencyconfig (fid, fnumber, forgid, fbooktypeid, fcurrencyid, fconversionmethod, fenable)
values (1, 'GrpLocalCurrency', 1, 1, 3, 'BASE', '1');
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1);
-- V001: the adjustment
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fsourcetype, flocalcurid, fgrplocalcurid, fbookeddate)
values (1, 1, 1, 120240001, 'V001', 'C', '2', 1, 3, '2024-01-31');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal, flocalrate, fdebitgrplocal, fcreditgrplocal, fgrplocalrate)
values (11, 1, 1, 1122, 2, 0, 20, 0, 7.2, 18, 0, 7.98);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal, flocalrate, fdebitgrplocal, fcreditgrplocal, fgrplocalrate)
values (12, 1, 2, 2202, 4, 0, 0, 10, 7.8, 10, 0, 8.4);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal, flocalrate, fdebitgrplocal, fcreditgrplocal, fgrplocalrate)
values (13, 1, 3, 1122, 2, 501, 0, 6, 7.2, 0, 3.6, 7.98);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fassgrpid, fdebitlocal, fcreditlocal, flocalrate, fdebitgrplocal, fcreditgrplocal, fgrplocalrate)
values (14, 1, 4, 6603, 1, 0, 0, 4, 1, 0, 24.4, 1);
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (1, 1, 1122, 0, 2, 100, 700, ' ');
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (2, 1, 2202, 0, 4, 50, 380, ' ');
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (3, 1, 1122, 501, 2, 30, 222, ' ');
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (4, 1, 1122, 0, 2, 100, 780, 'GrpLocalCurrency');
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (5, 1, 2202, 0, 4, 50, 430, 'GrpLocalCurrency');
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fassgrpid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (6, 1, 1122, 501, 2, 30, 243, 'GrpLocalCurrency');
-- V002: an ordinary voucher on the same accounts
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fsourcetype, flocalcurid, fbookeddate)
values (2, 1, 1, 120240001, 'V002', 'C', '0', 1, '2024-01-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fdebitlocal, flocalrate) values (21, 2, 1, 1122, 2, 10, 70, 7);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fcreditori, fcreditlocal, flocalrate) values (22, 2, 2, 6603, 1, 70, 70, 1);
-- V003: an adjustment not yet posted (status A), with its log row
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fsourcetype, flocalcurid, fbookeddate)
values (3, 1, 1, 120240001, 'V003', 'A', '2', 1, '2024-01-31');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitlocal, flocalrate) values (31, 3, 1, 1122, 2, 99, 7.2);
insert into t_gl_adjustratelog (fid, fvoucherid, faccountid, fcurrencyid, fendfor, fendlocal, ftarmulcur) values (7, 3, 1122, 2, 100, 700, ' ');
