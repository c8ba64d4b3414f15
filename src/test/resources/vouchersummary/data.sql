-- One org and book, two periods, parent account 1001 with children 1001.01 and 1001.02 (kept in
-- USD), revenue account 6001; 1001.01 is renamed from February (version 103 of master 101); three posted vouchers (B or C) over both periods, one unposted (A).
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (100, 100, '1001', 'Cash', 'Cash', '1001', 0, 1, '0', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (101, 101, '1001.01', 'Cash CNY', 'Cash_Cash CNY', '1001_1001.01', 100, 2, '1', '2000-01-01', '2024-02-01', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (103, 101, '1001.01', 'Cash RMB', 'Cash_Cash RMB', '1001_1001.01', 100, 2, '1', '2024-02-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (102, 102, '1001.02', 'Cash USD', 'Cash_Cash USD', '1001_1001.02', 100, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (200, 200, '6001', 'Revenue', 'Revenue', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid) values (1, 1, 1, 1, 1, 1);
-- V1 (Jan, C): Dr 1001.01 100 / Cr 6001 100
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (1, 1, 1, 120240001, 'V001', 'C', 1, 1, '2024-01-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (11, 1, 1, 101, 1, 100, 0, 100, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (12, 1, 2, 200, 1, 0, 100, 0, 100);
-- V2 (Jan, B): Dr 1001.02 USD 10 = 70 / Cr 6001 70
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (2, 1, 1, 120240001, 'V002', 'B', 0, 1, '2024-01-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (21, 2, 1, 102, 2, 10, 0, 70, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (22, 2, 2, 200, 1, 0, 70, 0, 70);
-- V3 (Feb, C): Dr 1001.01 (version 103) 50 / Cr 1001.02 USD 5 = 35, Cr 6001 15
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (3, 1, 1, 120240002, 'V003', 'C', 2, 1, '2024-02-05');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (31, 3, 1, 103, 1, 50, 0, 50, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (32, 3, 2, 102, 2, 0, 5, 0, 35);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (33, 3, 3, 200, 1, 0, 15, 0, 15);
-- V4 (Feb, A, not posted): Dr 1001.01 999 / Cr 6001 999
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (4, 1, 1, 120240002, 'V004', 'A', 0, 1, '2024-02-25');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (41, 4, 1, 101, 1, 999, 0, 999, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (42, 4, 2, 200, 1, 0, 999, 0, 999);
