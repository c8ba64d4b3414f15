-- Intercompany notices between Alpha (org 1) and Beta (org 2), main books type 1, Jan 2024.
-- Account notices: AN-001 Alpha->Beta Dr 1000, AN-002 Alpha->Beta Cr 300, AN-003 Beta->Alpha
-- Dr 500 (already checked: check status 1). Cash-flow notices: CF-001 Alpha->Beta Dr 1000,
-- CF-002 Beta->Alpha Dr 250 booked in Feb (outside Jan). Each notice points at its org's
-- voucher entry. The AN-1x notices below them are each off by one filter (see their comments).
insert into t_bos_org (fid, fnumber, fname) values (1, 'A', 'Alpha');
insert into t_bos_org (fid, fnumber, fname) values (2, 'B', 'Beta');
insert into t_bos_org (fid, fnumber, fname) values (3, 'C', 'Gamma');
insert into t_bos_user (fid, fnumber, fname) values (1, 'u1', 'Ann');
insert into t_bos_user (fid, fnumber, fname) values (2, 'u2', 'Bob');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (1, '01', 'Main book', '1');
insert into t_bd_accountbookstype (fid, fnumber, fname, faccounttype) values (2, '02', 'Tax book', '2');
insert into t_bd_currency (fid, fnumber, fname) values (1, 'CNY', 'Yuan');
insert into t_bd_currency (fid, fnumber, fname) values (2, 'USD', 'Dollar');
insert into t_bd_period (fid, fnumber, fname) values (120240001, '202401', '2024-1');
insert into t_bd_period (fid, fnumber, fname) values (120240002, '202402', '2024-2');
insert into t_gl_vouchertype (fid, fnumber, fname) values (1, 'JZ', 'General');
insert into t_bd_account (fid, fmasterid, fnumber, fname) values (1122, 1122, '1122', 'Receivable');
insert into t_bd_account (fid, fmasterid, fnumber, fname) values (2202, 2202, '2202', 'Payable');
insert into t_gl_cashflowitem (fid, fnumber, fname) values (1, 'CF01', 'Sales receipts');
insert into t_gl_cashflowitem (fid, fnumber, fname) values (2, 'CF02', 'Purchase payments');
-- Alpha's vouchers
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbookeddate)
values (101, 1, 1, 120240001, 1, 'A-0001', '2024-01-10');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (1011, 101, 1, 1122, 1, '1', 'Sale to Beta');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (1012, 101, 2, 1122, 1, '-1', 'Return from Beta');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (1013, 101, 3, 1122, 1, '1', 'Cash from Beta');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (1014, 101, 4, 1122, 2, '1', 'Sale to Beta in USD');
-- Beta's vouchers
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbookeddate)
values (201, 2, 1, 120240001, 1, 'B-0001', '2024-01-15');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (2011, 201, 1, 2202, 1, '1', 'Service from Alpha');
insert into t_gl_voucher (fid, forgid, fbooktypeid, fperiodid, fvouchertypeid, fbillno, fbookeddate)
values (202, 2, 1, 120240002, 1, 'B-0002', '2024-02-03');
insert into t_gl_voucherentry (fentryid, fid, fseq, faccountid, fcurrencyid, fentrydc, fedescription)
values (2021, 202, 1, 2202, 1, '1', 'Cash to Alpha');
-- Account notices
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (1, 'AN-001', '0', 1, 2, 1, 2, 1, '2024-01-10', 101, 1011, 1122, '1', 1, 1000, 1, 1000, 1, '0', '0');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (2, 'AN-002', '0', 1, 2, 1, 2, 1, '2024-01-25', 101, 1012, 1122, '-1', 1, 300, 1, 300, 2, '0', '0');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (3, 'AN-003', '0', 2, 1, 2, 1, 1, '2024-01-15', 201, 2011, 2202, '1', 1, 500, 1, 500, 2, '1', '0');
-- Cash-flow notices
insert into t_gl_cfnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, fmaincfitemid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (1, 'CF-001', '0', 1, 2, 1, 2, 1, '2024-01-12', 101, 1013, 1, '1', 1, 1000, 1, 1000, 1, '0', '0');
insert into t_gl_cfnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, fmaincfitemid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (2, 'CF-002', '0', 2, 1, 2, 1, 1, '2024-02-03', 202, 2021, 2, '1', 1, 250, 1, 250, 2, '0', '0');
-- Alpha's notices that a Jan, CNY, sent, main-book, not-checked-out query of peer Beta leaves out
-- AN-011 in the tax book; AN-012 in USD 40 (local 280 CNY); AN-013 checked out; AN-014 to Gamma;
-- AN-015 received (notice type 1) from Beta
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (11, 'AN-011', '0', 1, 2, 1, 2, 2, '2024-01-10', 101, 1011, 1122, '1', 1, 11, 1, 11, 1, '0', '0');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (12, 'AN-012', '0', 1, 2, 1, 2, 1, '2024-01-18', 101, 1014, 1122, '1', 2, 40, 1, 280, 1, '0', '0');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (13, 'AN-013', '0', 1, 2, 1, 2, 1, '2024-01-10', 101, 1011, 1122, '1', 1, 13, 1, 13, 1, '0', '1');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (14, 'AN-014', '0', 1, 3, 1, 3, 1, '2024-01-10', 101, 1011, 1122, '1', 1, 14, 1, 14, 1, '0', '0');
insert into t_gl_acnotice (fid, fbillno, fnoticetype, forgid, fpeerorgid, fsendorgid, freceiveorgid, fbooktypeid, fbookeddate, fvoucherid, fvoucherentry, faccountid, fentrydc, fcurrencyid, famount, flocalcurid, flocamount, fcreatorid, fcheckstatus, fcheckout)
values (15, 'AN-015', '1', 1, 2, 2, 1, 1, '2024-01-10', 101, 1011, 1122, '1', 1, 15, 1, 15, 1, '0', '0');
