-- Account check (job 13): one org and book (local currency CNY), periods 2024-01 and 2024-02,
-- receivable 1122 checked by the customer assist dimension (flex field f0001, reciprocal check on)
-- and other receivable 1221 with the same dimension but no data. Customers: Alpha (1), Beta (2).
-- Assist groups: 501 = Alpha, 502 = Beta, 503 = no customer (value 0).
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (12024001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (12024002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fisendinit, fenable)
values (1, 1, 1, 1, 1, 1, '1', '1');
insert into bos_entityobject_placeholder_never_used_check (x) values (1);
