-- Auxiliary sub-ledger (job 7): one org and book (local currency CNY), periods 2024-01 and 2024-02,
-- payable 2202 checked by supplier (flex field f0001); the other sides (expense 6602, bank 1002)
-- have no supplier. Suppliers: Acme (1, S001), Bolt (2, S002), Crane (3, S003). Balances are
-- signed (debit +, credit -); the report shows them as amounts with their side dc (-1 credit).
-- Hand count, per ledger (account 2202, supplier, currency), with currency=allcurrency:
--   Acme CNY  opening -500 | V001 01-05 Cr 1000 -> -1500 | V002 01-18 Dr 400 -> -1100 |
--             Jan Dr 400 Cr 1000 end -1100, year the same | V006 02-25 Dr 600 -> -500 |
--             Feb Dr 600 Cr 0 end -500, year Dr 1000 Cr 1000 end -500
--   Bolt CNY  opening -80 (booked in 2023-12), no entries: each period and year row 0, 0, -80
--   Bolt USD  opening USD -20 = -140 | V003 01-20 Cr USD 100 = 700 -> -120 = -840 |
--             Jan Cr 100 = 700 end -120 = -840, year the same | V004 02-10 Dr USD 50 = 355 ->
--             -70 = -485 | Feb Dr 50 = 355 end -70 = -485, year Dr 50 = 355 Cr 100 = 700
--   Crane CNY opening 0 | Jan 0 | V005 02-15 Cr 300 -> -300 | Feb Cr 300 end -300, year the same
-- V007 (status A, not audited) is left out. Entries of the periods by the balances' counts:
-- Acme CNY 2 + 1, Bolt USD 1 + 1, Crane CNY 1 (6); Bolt CNY's count is of 2023-12.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120230012, '202312', '2023-12', 1, 2023, 12, '2023-12-01', '2023-12-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 1);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fisendinit, fenable)
values (1, 1, 1, 1, 1, 1, '1', '1');
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', 'Journal');

-- the supplier assist type, its suppliers and their assist groups (601 Acme, 602 Bolt, 603 Crane)
insert into t_bos_entityobject (fid, fnumber, fname) values (1, 'bd_supplier', 'Supplier');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid)
values (1, 'SUPP', 'Supplier', 'f0001', '1', 1);
insert into t_bd_supplier (fid, fnumber, fname) values (1, 'S001', 'Acme');
insert into t_bd_supplier (fid, fnumber, fname) values (2, 'S002', 'Bolt');
insert into t_bd_supplier (fid, fnumber, fname) values (3, 'S003', 'Crane');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (601, 'f0001', 1);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (602, 'f0001', 2);
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values (603, 'f0001', 3);

-- accounts: payable 2202 with its supplier check item, expense 6602 and bank 1002 without
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc, fisassist)
values (2202, 2202, '2202', 'Payable', 'Payable', '2202', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (6602, 6602, '6602', 'Expense', 'Expense', '6602', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (1002, 1002, '1002', 'Bank', 'Bank', '1002', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_accountcheck (fentryid, fid, fseq, fasstactitemid, fisdetail) values (1, 2202, 1, 1, '1');

-- vouchers (entry 1 on 2202, entry 2 the other side)
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (1, 1, 1, 120240001, 1, 'V001', 'C', 1, '2024-01-05', '2024-01-05');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (11, 1, 1, 2202, 1, '-1', 'Goods from Acme', 0, 1000, 0, 1000, 1, 601);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (12, 1, 2, 6602, 1, '1', 'Goods from Acme', 1000, 0, 1000, 0, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (2, 1, 1, 120240001, 1, 'V002', 'C', 1, '2024-01-18', '2024-01-18');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (21, 2, 1, 2202, 1, '1', 'Paid Acme', 400, 0, 400, 0, 1, 601);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (22, 2, 2, 1002, 1, '-1', 'Paid Acme', 0, 400, 0, 400, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (3, 1, 1, 120240001, 1, 'V003', 'C', 1, '2024-01-20', '2024-01-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (31, 3, 1, 2202, 2, '-1', 'Goods from Bolt', 0, 100, 0, 700, 7, 602);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (32, 3, 2, 6602, 1, '1', 'Goods from Bolt', 700, 0, 700, 0, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (4, 1, 1, 120240002, 1, 'V004', 'B', 1, '2024-02-10', '2024-02-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (41, 4, 1, 2202, 2, '1', 'Paid Bolt', 50, 0, 355, 0, 7.1, 602);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (42, 4, 2, 1002, 1, '-1', 'Paid Bolt', 0, 355, 0, 355, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (5, 1, 1, 120240002, 1, 'V005', 'C', 1, '2024-02-15', '2024-02-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (51, 5, 1, 2202, 1, '-1', 'Goods from Crane', 0, 300, 0, 300, 1, 603);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (52, 5, 2, 6602, 1, '1', 'Goods from Crane', 300, 0, 300, 0, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (6, 1, 1, 120240002, 1, 'V006', 'C', 1, '2024-02-25', '2024-02-25');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (61, 6, 1, 2202, 1, '1', 'Paid Acme', 600, 0, 600, 0, 1, 601);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate)
values (62, 6, 2, 1002, 1, '-1', 'Paid Acme', 0, 600, 0, 600, 1);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, flocalcurid, fbookeddate, fbizdate)
values (7, 1, 1, 120240002, 1, 'V007', 'A', 1, '2024-02-26', '2024-02-26');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, flocalrate, fassgrpid)
values (71, 7, 1, 2202, 1, '-1', 'Draft', 0, 999, 0, 999, 1, 601);

-- balances of 2202 (a row stays the key's balance until its endperiod; 99999999999 = open)
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (1, 1, 1, 1, 120240001, 120240002, 2202, 1, 601, -500, -500, 400, 400, 1000, 1000, 400, 400, 1000, 1000, -1100, -1100, 2);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (2, 1, 1, 1, 120240002, 99999999999, 2202, 1, 601, -1100, -1100, 600, 600, 0, 0, 1000, 1000, 1000, 1000, -500, -500, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (3, 1, 1, 1, 120230012, 99999999999, 2202, 1, 602, 0, 0, 0, 0, 80, 80, 0, 0, 80, 80, -80, -80, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (4, 1, 1, 1, 120240001, 120240002, 2202, 2, 602, -20, -140, 0, 0, 100, 700, 0, 0, 100, 700, -120, -840, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (5, 1, 1, 1, 120240002, 99999999999, 2202, 2, 602, -120, -840, 50, 355, 0, 0, 50, 355, 100, 700, -70, -485, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fassgrpid,
  fbeginfor, fbeginlocal, fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fyeardebitfor, fyeardebitlocal, fyearcreditfor, fyearcreditlocal, fendfor, fendlocal, fcount)
values (6, 1, 1, 1, 120240002, 99999999999, 2202, 1, 603, 0, 0, 0, 0, 300, 300, 0, 0, 300, 300, -300, -300, 1);
