-- Period-close check report (job 16): two orgs with three account books in period 2024/02.
-- Org 100 keeps books of types 7 and 8, org 200 one of type 7.
insert into t_bos_org (fid, fnumber, fname) values (100, 'A', 'Org A');
insert into t_bos_org (fid, fnumber, fname) values (200, 'B', 'Org B');
insert into t_bd_periodtype (fid, fnumber, fname) values (1, 'std', 'Natural months');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate)
    values (120240001, '2024001', '2024-01', 1, 2024, 1, '2024-01-01', '2024-01-31');
insert into t_bd_period (fid, fnumber, fname, fperiodtypeid, fperiodyear, fperiodnumber, fbegindate, fenddate)
    values (120240002, '2024002', '2024-02', 1, 2024, 2, '2024-02-01', '2024-02-29');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (7, 'main', 'Main books');
insert into t_bd_accountbookstype (fid, fnumber, fname) values (8, 'second', 'Secondary books');
insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (90, 'gl', 'General ledger');
insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (91, 'ar', 'Receivables');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fenable)
    values (1001, 100, 7, 1, 120240002, '1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fenable)
    values (1002, 100, 8, 1, 120240002, '1');
insert into t_gl_accountbook (fid, forgid, fbookstypeid, fperiodtypeid, fcurperiodid, fenable)
    values (2001, 200, 7, 1, 120240002, '1');

-- Book 1001 (org 100, type 7): a passing close log, then a newer failed one with two check items.
insert into t_bd_closecheckitem (fid, foptype, fstarttime, fcompanyid, fbooktypeid, fbizappid, fperiodid, fcloseresult)
    values (5001, '1', '2024-03-01 10:00:00', 100, '7', 90, 120240002, '2');
insert into t_bd_closecheckitem (fid, foptype, fstarttime, fcompanyid, fbooktypeid, fbizappid, fperiodid, fcloseresult)
    values (5002, '1', '2024-03-02 09:00:00', 100, '7', 90, 120240002, '3');
insert into t_bd_closecheckitementry (fid, fentryid, fseq, fcheckitem, fmenuid, fcheckstate, fmessage, fformquery, fformnumber)
    values (5002, 50021, 1, 'Trial balance', '/gl/trialbal', '1', '', '', 'gl_rpt_trialbalance');
insert into t_bd_closecheckitementry (fid, fentryid, fseq, fcheckitem, fmenuid, fcheckstate, fmessage, fformquery, fformnumber)
    values (5002, 50022, 2, 'Unposted vouchers', '/gl/voucher', '0', '2 vouchers not posted', 'billstatus=A', 'gl_voucher');
-- A receivables log of book 1001 is newer still, but the report reads only general-ledger logs.
insert into t_bd_closecheckitem (fid, foptype, fstarttime, fcompanyid, fbooktypeid, fbizappid, fperiodid, fcloseresult)
    values (5005, '1', '2024-03-03 09:00:00', 100, '7', 91, 120240002, '2');

-- Book 2001 (org 200, type 7): an older failed log with one unprocessed item, then a newer passing one.
insert into t_bd_closecheckitem (fid, foptype, fstarttime, fcompanyid, fbooktypeid, fbizappid, fperiodid, fcloseresult)
    values (5004, '1', '2024-03-01 08:00:00', 200, '7', 90, 120240002, '3');
insert into t_bd_closecheckitementry (fid, fentryid, fseq, fcheckitem, fmenuid, fcheckstate, fmessage, fformquery, fformnumber)
    values (5004, 50041, 1, 'Exchange revaluation', 'gl/revaluation', '0', '', '', 'gl_revaluation');
insert into t_bd_closecheckitem (fid, foptype, fstarttime, fcompanyid, fbooktypeid, fbizappid, fperiodid, fcloseresult)
    values (5003, '1', '2024-03-02 08:00:00', 200, '7', 90, 120240002, '2');

-- Book 1002 (org 100, type 8) has no log. The failed closes of 2024/02 of books 2001 and 1001 are
-- recorded as close states of the general-ledger books; book 1002 has none.
insert into t_gl_closestate (fid, fcompanyid, fsubsysformnum, faccountbooks, fperiodid, fclosestate, fclosedate)
    values (7001, 200, 'gl_accountbook', '2001', 120240002, '2', '2024-03-01 08:05:00');
insert into t_gl_closestate (fid, fcompanyid, fsubsysformnum, faccountbooks, fperiodid, fclosestate, fclosedate)
    values (7002, 100, 'gl_accountbook', '1001', 120240002, '2', '2024-03-02 09:05:00');
