-- Account check (job 13): one org and book (local currency CNY), periods 2024-01 and 2024-02,
-- receivable 1122 checked by the customer assist dimension (flex field f0001, reciprocal check on)
-- and other receivable 1221 with the same dimension but no data. Customers: Alpha (1), Beta (2).
-- Assist groups (gl_assist_bd): 501 = Alpha, 502 = Beta, 503 = no customer (value 0).
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (3, 'EUR', 'Euro', 'E', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fisendinit, fenable)
values (1, 1, 1, 1, 1, 1, '1', '1');
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', 'Journal');

-- the customer assist type and its customers
insert into t_bos_entityobject (fid, fnumber, fname) values (1, 'bd_customer', 'Customer');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid)
values (1, 'CUST', 'Customer', 'f0001', '1', 1);
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha');
insert into t_bd_customer (fid, fnumber, fname) values (2, 'C002', 'Beta');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (501, 'f0001', 1);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (502, 'f0001', 2);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (503, 'f0001', 0);

-- accounts (first versions, in force since 1900-01-01) with their customer check item
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccheck, fisassist)
values (1122, 1122, '1122', 'Receivable', 'Receivable', '1122', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1', '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, faccheck, fisassist)
values (1221, 1221, '1221', 'Other receivable', 'Other receivable', '1221', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1', '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (6001, 6001, '6001', 'Revenue', 'Revenue', '6001', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fenaccheck) values (1, 1122, 1, 1, '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail, fenaccheck) values (2, 1221, 1, 1, '1', '1');

-- vouchers on 1122 (the other side on revenue 6001, without customer)
-- V1 2024-01-10: Dr Alpha CNY 300
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (1, 1, 1, 120240001, 1, 'V001', 'C', 1, '2024-01-10', '2024-01-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (11, 1, 1, 1122, 1, '1', 'Sale to Alpha', 300, 0, 300, 0, 1, 1, 120240001, 501);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid)
values (12, 1, 2, 6001, 1, '-1', 'Sale to Alpha', 0, 300, 0, 300, 1, 1, 120240001);
-- V2 2024-01-20: Cr Alpha CNY 100
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (2, 1, 1, 120240001, 1, 'V002', 'C', 1, '2024-01-20', '2024-01-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (21, 2, 1, 1122, 1, '-1', 'Receipt from Alpha', 0, 100, 0, 100, 1, 1, 120240001, 501);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid)
values (22, 2, 2, 6001, 1, '1', 'Receipt from Alpha', 100, 0, 100, 0, 1, 1, 120240001);
-- V5 2024-01-25: Cr Beta CNY 500 (Beta's balance is 0 after it)
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (5, 1, 1, 120240001, 1, 'V005', 'C', 1, '2024-01-25', '2024-01-25');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (51, 5, 1, 1122, 1, '-1', 'Receipt from Beta', 0, 500, 0, 500, 1, 1, 120240001, 502);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid)
values (52, 5, 2, 6001, 1, '1', 'Receipt from Beta', 500, 0, 500, 0, 1, 1, 120240001);
-- V3 2024-02-05: Dr Alpha USD 50 at 7 = 350
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (3, 1, 1, 120240002, 1, 'V003', 'B', 1, '2024-02-05', '2024-02-05');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (31, 3, 1, 1122, 2, '1', 'Export to Alpha', 50, 0, 350, 0, 7, 1, 120240002, 501);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid)
values (32, 3, 2, 6001, 1, '-1', 'Export to Alpha', 0, 350, 0, 350, 1, 1, 120240002);
-- V4 2024-02-15: Cr Alpha CNY 200
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (4, 1, 1, 120240002, 1, 'V004', 'C', 1, '2024-02-15', '2024-02-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (41, 4, 1, 1122, 1, '-1', 'Receipt from Alpha', 0, 200, 0, 200, 1, 1, 120240002, 501);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid)
values (42, 4, 2, 6001, 1, '1', 'Receipt from Alpha', 200, 0, 200, 0, 1, 1, 120240002);
-- V6 2024-02-20, not audited (status A): Dr Alpha CNY 999, left out everywhere
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (6, 1, 1, 120240002, 1, 'V006', 'A', 1, '2024-02-20', '2024-02-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, feorgid, feperiodid, fassgrpid)
values (61, 6, 1, 1122, 1, '1', 'Draft', 999, 0, 999, 0, 1, 1, 120240002, 501);

-- balances of 1122 (a row stays the key's balance until its endperiod; 99999999999 = open)
-- Alpha CNY: opening 1000 in January, +300 -100 in January, -200 in February
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (1, 1, 1, 1, 120240001, 120240002, 1122, 1, 501, 1000, 1000, 300, 300, 100, 100, 300, 300, 100, 100, 1200, 1200, 2);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (2, 1, 1, 1, 120240002, 99999999999, 1122, 1, 501, 1200, 1200, 0, 0, 200, 200, 300, 300, 300, 300, 1000, 1000, 1);
-- Alpha USD: USD 50 = 350 in February
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (3, 1, 1, 1, 120240002, 99999999999, 1122, 2, 501, 0, 0, 50, 350, 0, 0, 50, 350, 0, 0, 50, 350, 1);
-- Beta CNY: opening 500 in January, -500 in January: sums to 0
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (4, 1, 1, 1, 120240001, 99999999999, 1122, 1, 502, 500, 500, 0, 0, 500, 500, 0, 0, 500, 500, 0, 0, 1);
-- Alpha EUR: opening EUR 10 = 78 carried into January, no vouchers in either period
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (6, 1, 1, 1, 120240001, 99999999999, 1122, 3, 501, 10, 78, 0, 0, 0, 0, 0, 0, 0, 0, 10, 78, 0);
-- a balance of 1122 without customer (assist group 503, value 0): opening 80
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (5, 1, 1, 1, 120240001, 99999999999, 1122, 1, 503, 80, 80, 0, 0, 0, 0, 0, 0, 0, 0, 80, 80, 0);
-- Gamma (3, group 504): CNY in two units, +60 and -60, netting to 0 without quantities; USD 20 = 140
insert into t_bd_customer (fid, fnumber, fname) values (3, 'C003', 'Gamma');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (504, 'f0001', 3);
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'PCS', 'Piece');
insert into t_bd_measureunits (fid, fnumber, fname) values (2, 'BOX', 'Box');
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid, fassgrpid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fendqty, fcount)
values (7, 1, 1, 1, 120240001, 99999999999, 1122, 1, 1, 504, 60, 60, 3, 0, 0, 0, 0, 0, 0, 0, 0, 60, 60, 3, 0);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid, fassgrpid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fendqty, fcount)
values (8, 1, 1, 1, 120240001, 99999999999, 1122, 1, 2, 504, -60, -60, -1, 0, 0, 0, 0, 0, 0, 0, 0, -60, -60, -1, 0);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (9, 1, 1, 1, 120240001, 99999999999, 1122, 2, 504, 20, 140, 0, 0, 0, 0, 0, 0, 0, 0, 20, 140, 0);
