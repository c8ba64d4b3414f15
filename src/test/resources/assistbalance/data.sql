-- Assist balance report (job 8): org 1 (local currency CNY), periods 2023-12, 2024-01, 2024-02.
-- Receivable 1122 (debit) with leaves 1122.01 and 1122.02 carries customer (f0001: Alpha 1 C001,
-- Beta 2 C002) and department (f0002: Sales 11 D01, Service 12 D02, both under Operations 10
-- D00); revenue 6001 (credit)
-- carries department only; cash 1001 none. Project (f0003) is an assist type no account uses.
-- Balance rows (a row stays the key's balance until its endperiod; 99999999999 = open):
--   A 1122.01 Alpha/Sales:   2023-12 Dr 1000; 2024-01 Dr 300 Cr 100; 2024-02 Cr 200
--   B 1122.01 Alpha/Service: 2023-12 Dr 500
--   C 1122.01 Beta/Sales:    2024-02 Dr 400, and a log row not yet in the balances: 2024-02 Dr 50
--   F 1122.01 Beta/Service:  2024-01 Dr 100
--   D 1122.02 Beta/Service in pieces: 2023-12 Dr 200 (10 pcs); 2024-01 Dr 150 (5 pcs)
--   E 6001 -/Sales: 2024-01 Cr 800; 2024-02 Dr 800 by the profit-and-loss carry-over voucher
--   cash 1001: 2023-12 Dr 5000 (no assist value: never in the report)
-- Hand count, 2024-01..2024-02, by customer and department (year opening, opening, debit,
-- credit, year debit, year credit, closing; credit balances negative):
--   A 1000 1000 300 300 300 300 1000 | B 500 500 0 0 0 0 500 | C 0 0 450 0 450 0 450
--   F 0 0 100 0 100 0 100 | D 200 200 150 0 150 0 350 (qty 10 10 5 0 5 0 15)
--   E 0 0 800 800 800 800 0; with the carry-over taken out: 0 0 0 800 0 800 -800
--   parent 1122 per combination: Alpha/Sales = A, Alpha/Service = B, Beta/Sales = C,
--   Beta/Service = D + F: 200 200 250 0 250 0 450
--   total (leaf rows): 1700 1700 1800 1100 1800 1100 2400
-- By customer only (same range): 1122.01 Alpha = A + B: 1500 1500 300 300 300 300 1500;
--   Beta = C + F: 0 0 550 0 550 0 550; 1122.02 Beta = D; 1122 Alpha 1500 ..., Beta 200 200 700 0 700 0 900.
-- 2023-12 alone: A 0 0 1000 0 1000 0 1000, B 0 0 500 0 500 0 500, D 0 0 200 0 200 0 200; total
--   0 0 1700 0 1700 0 1700.
-- 2024-03: a log row not yet in the balances, 1122.02 Alpha/Sales Dr 90 (no balance row of its own):
--   1122.02 Alpha/Sales 0 0 90 0 90 0 90; parent 1122 Alpha/Sales 1000 1000 90 0 390 300 1090.
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Org A');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (1, 'CNY', 'Yuan', '¥', 2);
insert into t_bd_periodtype (fid, fnumber, fname) values (1, '01', 'Monthly');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate, fisadjustperiod) values
(120230012, '202312', '2023-12', 1, 2023, 12, '2023-12-01', '2023-12-31', '0'),
(120240001, '202401', '2024-1', 1, 2024, 1, '2024-01-01', '2024-01-31', '0'),
(120240002, '202402', '2024-2', 1, 2024, 2, '2024-02-01', '2024-02-29', '0'),
(120240003, '202403', '2024-3', 1, 2024, 3, '2024-03-01', '2024-03-31', '0');
insert into t_bd_accounttable (fid, fnumber, fname, fmaxlevel) values (1, 'T1', 'Accounts', 2);
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fbasecurrencyid, faccounttableid, fperiodtypeid, fisendinit, fenable)
values (1, 1, 1, 1, 1, 1, '1', '1');
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', 'Journal');
insert into t_bd_measureunits (fid, fnumber, fname) values (1, 'PCS', 'Piece');

-- assist types and values; assist groups 601-605 (group 605: department Sales only)
insert into t_bos_entityobject (fid, fnumber, fname) values ('bd_customer', 'bd_customer', 'Customer'),
('bos_adminorg', 'bos_adminorg', 'Department');
insert into t_bd_asstacttype (fid, fnumber, fname, fflexfield, fvaluetype, fvaluesourceid) values
(1, 'CUST', 'Customer', 'f0001', '1', 'bd_customer'), (2, 'DEPT', 'Department', 'f0002', '1', 'bos_adminorg'), (3, 'PROJ', 'Project', 'f0003', '3', null);
insert into t_bd_customer (fid, fnumber, fname) values (1, 'C001', 'Alpha'), (2, 'C002', 'Beta');
insert into t_bos_adminorg (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf) values
(10, 'D00', 'Operations', 0, 'D00', 1, '0'), (11, 'D01', 'Sales', 10, 'D00_D01', 2, '1'),
(12, 'D02', 'Service', 10, 'D00_D02', 2, '1');
insert into t_gl_assist_bd (fid, fflexfield, fvalue) values
(601, 'f0001', 1), (601, 'f0002', 11), (602, 'f0001', 1), (602, 'f0002', 12),
(603, 'f0001', 2), (603, 'f0002', 11), (604, 'f0001', 2), (604, 'f0002', 12), (605, 'f0002', 11);

insert into t_bd_account (fid, fmasterid, fnumber, fname, flongnumber, fparentid, flevel, fisleaf, fstartdate, fenddate, faccounttableid, fenable, fdc) values
(1001, 1001, '1001', 'Cash', '1001', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(1122, 1122, '1122', 'Receivable', '1122', 0, 1, '0', '1900-01-01', '2999-12-31', 1, '1', '1'),
(11221, 11221, '1122.01', 'Goods', '1122_1122.01', 1122, 2, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(11222, 11222, '1122.02', 'Services', '1122_1122.02', 1122, 2, '1', '1900-01-01', '2999-12-31', 1, '1', '1'),
(6001, 6001, '6001', 'Revenue', '6001', 0, 1, '1', '1900-01-01', '2999-12-31', 1, '1', '-1');

insert into t_gl_balance (fid, forgid, fbooktypeid, faccounttableid, fperiodid, fendperiodid, faccountid, fcurrencyid, fmeasureunitid, fassgrpid,
  fbeginfor, fbeginlocal, fbeginqty, fdebitfor, fdebitlocal, fdebitqty, fcreditfor, fcreditlocal, fcreditqty,
  fyeardebitfor, fyeardebitlocal, fyeardebitqty, fyearcreditfor, fyearcreditlocal, fyearcreditqty, fendfor, fendlocal, fendqty, fcount) values
(1, 1, 1, 1, 120230012, 120240001, 11221, 1, 0, 601, 0, 0, 0, 1000, 1000, 0, 0, 0, 0, 1000, 1000, 0, 0, 0, 0, 1000, 1000, 0, 1),
(2, 1, 1, 1, 120240001, 120240002, 11221, 1, 0, 601, 1000, 1000, 0, 300, 300, 0, 100, 100, 0, 300, 300, 0, 100, 100, 0, 1200, 1200, 0, 2),
(3, 1, 1, 1, 120240002, 99999999999, 11221, 1, 0, 601, 1200, 1200, 0, 0, 0, 0, 200, 200, 0, 300, 300, 0, 300, 300, 0, 1000, 1000, 0, 1),
(4, 1, 1, 1, 120230012, 99999999999, 11221, 1, 0, 602, 0, 0, 0, 500, 500, 0, 0, 0, 0, 500, 500, 0, 0, 0, 0, 500, 500, 0, 1),
(5, 1, 1, 1, 120240002, 99999999999, 11221, 1, 0, 603, 0, 0, 0, 400, 400, 0, 0, 0, 0, 400, 400, 0, 0, 0, 0, 400, 400, 0, 1),
(6, 1, 1, 1, 120240001, 99999999999, 11221, 1, 0, 604, 0, 0, 0, 100, 100, 0, 0, 0, 0, 100, 100, 0, 0, 0, 0, 100, 100, 0, 1),
(7, 1, 1, 1, 120230012, 120240001, 11222, 1, 1, 604, 0, 0, 0, 200, 200, 10, 0, 0, 0, 200, 200, 10, 0, 0, 0, 200, 200, 10, 1),
(8, 1, 1, 1, 120240001, 99999999999, 11222, 1, 1, 604, 200, 200, 10, 150, 150, 5, 0, 0, 0, 150, 150, 5, 0, 0, 0, 350, 350, 15, 1),
(9, 1, 1, 1, 120240001, 120240002, 6001, 1, 0, 605, 0, 0, 0, 0, 0, 0, 800, 800, 0, 0, 0, 0, 800, 800, 0, -800, -800, 0, 1),
(10, 1, 1, 1, 120240002, 99999999999, 6001, 1, 0, 605, -800, -800, 0, 800, 800, 0, 0, 0, 0, 800, 800, 0, 800, 800, 0, 0, 0, 0, 1),
(11, 1, 1, 1, 120230012, 99999999999, 1001, 1, 0, null, 0, 0, 0, 5000, 5000, 0, 0, 0, 0, 5000, 5000, 0, 0, 0, 0, 5000, 5000, 0, 1);
insert into t_gl_balance_log (fid, forgid, fbooktypeid, faccounttableid, fperiodid, faccountid, fcurrencyid, fassgrpid,
  fdebitfor, fdebitlocal, fcreditfor, fcreditlocal, fcount, fcalculated) values
(1, 1, 1, 1, 120240002, 11221, 1, 603, 50, 50, 0, 0, 1, '0'),
(2, 1, 1, 1, 120240002, 11221, 1, 603, 70, 70, 0, 0, 1, '1'),
(3, 1, 1, 1, 120240003, 11222, 1, 601, 90, 90, 0, 0, 1, '0');

-- the profit-and-loss carry-over of 2024-02 (source type 1): Dr 6001 Sales 800 / Cr 4103 800
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbillstatus, fsourcetype, flocalcurid, fbookeddate, fbizdate)
values (1, 1, 1, 120240002, 1, 'V001', 'C', '1', 1, '2024-02-29', '2024-02-29');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription, fdebitori, fcreditori, fdebitlocal, fcreditlocal, feorgid, feperiodid, fassgrpid)
values (11, 1, 1, 6001, 1, '1', 'Carry-over', 800, 0, 800, 0, 1, 120240002, 605);
