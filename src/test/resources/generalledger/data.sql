-- General ledger (job 4). One org and book (local currency CNY), periods 2023-12 to 2025-01.
-- Accounts: 1001 Cash, 1002 Bank, 1122 Receivables (parent) with 1122.01 Customer A (CNY) and
-- 1122.02 Customer B (kept in USD only), 2202 Payables and 6001 Revenue (credit side), 6601 Expenses.
-- Opening balances at 2024-1: 1002 5000; 1122.01 1000; 1122.02 USD 100 = 700.
-- Vouchers: 2024-1 V1 Dr 1122.01 300 / Cr 6001 300; 2024-1 V2 Dr 1122.02 USD 20 = 140 / Cr 6001 140;
-- 2024-1 V4 Dr 6601 200 / Cr 2202 200; none in 2024-2; 2024-3 V3 Dr 1001 500 / Cr 1122.01 500;
-- 2024-3 V5 Dr 2202 200 / Cr 1001 200 (2202 closes at zero).
-- gl_balance holds one row per balance key and period with movement (or opening balance); endperiod
-- is the period of the key's next row, 99999999999 while there is none.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (1, '01', 'Main book');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (2, 'USD', 'Dollar', '$', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120230012, '202312', '2023-12', 1, 2023, 12, '2023-12-01', '2023-12-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod)
values (120250001, '202501', '2025-1', 1, 2025, 1, '2025-01-01', '2025-01-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (100, 100, '1001', 'Cash', 'Cash', '1001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (110, 110, '1002', 'Bank', 'Bank', '1002', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (120, 120, '1122', 'Receivables', 'Receivables', '1122', 0, 1, '0', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (121, 121, '1122.01', 'Customer A', 'Receivables_Customer A', '1122_1122.01', 120, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (122, 122, '1122.02', 'Customer B', 'Receivables_Customer B', '1122_1122.02', 120, 2, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (200, 200, '6001', 'Revenue', 'Revenue', '6001', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (130, 130, '2202', 'Payables', 'Payables', '2202', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '-1');
insert into t_bd_account (fid, fmasterid, fnumber, fname, ffullname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc)
values (210, 210, '6601', 'Expenses', 'Expenses', '6601', 0, 1, '1', '2000-01-01', '2999-12-31', 1, '1', '1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fstartperiodid, fcurperiodid)
values (1, 1, 1, 1, 1, 1, 120240001, 120240003);
-- vouchers (posted)
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (1, 1, 1, 120240001, 'V001', 'C', 0, 1, '2024-01-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (11, 1, 1, 121, 1, '1', 300, 0, 300, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (12, 1, 2, 200, 1, '-1', 0, 300, 0, 300);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (2, 1, 1, 120240001, 'V002', 'C', 0, 1, '2024-01-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (21, 2, 1, 122, 2, '1', 20, 0, 140, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (22, 2, 2, 200, 1, '-1', 0, 140, 0, 140);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (3, 1, 1, 120240003, 'V003', 'C', 0, 1, '2024-03-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (31, 3, 1, 100, 1, '1', 500, 0, 500, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (32, 3, 2, 121, 1, '-1', 0, 500, 0, 500);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (4, 1, 1, 120240001, 'V004', 'C', 0, 1, '2024-01-25');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (41, 4, 1, 210, 1, '1', 200, 0, 200, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (42, 4, 2, 130, 1, '-1', 0, 200, 0, 200);
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fbillno, fbillstatus, fattachment, flocalcurid, fbookeddate)
values (5, 1, 1, 120240003, 'V005', 'C', 0, 1, '2024-03-20');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (51, 5, 1, 130, 1, '1', 200, 0, 200, 0);
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fdebitori, fcreditori, fdebitlocal, fcreditlocal)
values (52, 5, 2, 100, 1, '-1', 0, 200, 0, 200);
-- balances
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (1, 1, 1, 1, 120240001, 99999999999, 110, 1, 0, 5000, 5000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5000, 5000, 0, 0);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (2, 1, 1, 1, 120240001, 120240003, 121, 1, 0, 1000, 1000, 0, 300, 300, 0, 0, 0, 0, 300, 300, 0, 0, 0, 0, 1300, 1300, 0, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (3, 1, 1, 1, 120240003, 99999999999, 121, 1, 0, 1300, 1300, 0, 0, 0, 0, 500, 500, 0, 300, 300, 0, 500, 500, 0, 800, 800, 0, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (4, 1, 1, 1, 120240001, 99999999999, 122, 2, 0, 100, 700, 0, 20, 140, 0, 0, 0, 0, 20, 140, 0, 0, 0, 0, 120, 840, 0, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (5, 1, 1, 1, 120240003, 99999999999, 100, 1, 0, 0, 0, 0, 500, 500, 0, 200, 200, 0, 500, 500, 0, 200, 200, 0, 300, 300, 0, 2);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (6, 1, 1, 1, 120240001, 99999999999, 200, 1, 0, 0, 0, 0, 0, 0, 0, 440, 440, 0, 0, 0, 0, 440, 440, 0, -440, -440, 0, 2);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (7, 1, 1, 1, 120240001, 120240003, 130, 1, 0, 0, 0, 0, 0, 0, 0, 200, 200, 0, 0, 0, 0, 200, 200, 0, -200, -200, 0, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (8, 1, 1, 1, 120240003, 99999999999, 130, 1, 0, -200, -200, 0, 200, 200, 0, 0, 0, 0, 200, 200, 0, 200, 200, 0, 0, 0, 0, 1);
insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount)
values (9, 1, 1, 1, 120240001, 99999999999, 210, 1, 0, 0, 0, 0, 200, 200, 0, 0, 0, 0, 200, 200, 0, 0, 0, 0, 200, 200, 0, 1);
