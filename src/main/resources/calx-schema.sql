-- Tables read and written by the module's own SQL (H2).
CREATE TABLE IF NOT EXISTS t_cal_caloutrpt (
    fid BIGINT, fcostaccountid BIGINT, fmaterialid BIGINT, fdividebasisid BIGINT, fcaldimensionid BIGINT,
    fdividebasisvalue VARCHAR, fcaldimensionvalue VARCHAR, faccounttype VARCHAR, fperiodid BIGINT,
    fcaltime TIMESTAMP, fcalstatus VARCHAR, fnextseq INT, fcalorgid BIGINT, fcalrangeid BIGINT, flog VARCHAR,
    foperationuserid BIGINT, fmatrix VARCHAR, fcostatenddateenable VARCHAR, fcostatenddate TIMESTAMP,
    fassistid BIGINT, fconfiguredcodeid BIGINT, fprojectid BIGINT, ftracknumberid BIGINT, fcalnumber VARCHAR,
    fstoragetype VARCHAR, fdatafileid BIGINT, fcostdomainkey VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cal_caloutrptentry (
    fid BIGINT, fentryid BIGINT, fseq INT, fbizbillid BIGINT, fbizbillentryid BIGINT, fbilltypenum VARCHAR,
    fbilltype VARCHAR, fbillnumber VARCHAR, finstr VARCHAR, foutstr VARCHAR, fbalancestr VARCHAR,
    fparententryid BIGINT, fbizdate TIMESTAMP, fauditdate TIMESTAMP, fdescribe VARCHAR
);

CREATE TABLE IF NOT EXISTS t_cal_caloutrpt_dtl (
    fid BIGINT, frptid BIGINT, fmatrixtype VARCHAR, fbillno VARCHAR, fbookdate TIMESTAMP, fauditdate TIMESTAMP,
    fcostsubelementid BIGINT, fbaseunitid BIGINT, fcurrencyid BIGINT, finqty DECIMAL(38, 10),
    finunitcost DECIMAL(38, 10), fincost DECIMAL(38, 10), foutqty DECIMAL(38, 10), foutunitcost DECIMAL(38, 10),
    foutcost DECIMAL(38, 10), fcostdomainkey VARCHAR, fperiodid BIGINT, fcostaccountid BIGINT, fcaltime TIMESTAMP,
    fentryid BIGINT, fsortlistid BIGINT, fentity VARCHAR, fremark VARCHAR, fcostpricesource VARCHAR,
    fmaterialid BIGINT, fbilltypename VARCHAR
);

CREATE TABLE IF NOT EXISTS t_bal_async_info (fid BIGINT, fbillid BIGINT, fpublishtime TIMESTAMP);

CREATE TABLE IF NOT EXISTS t_cal_bal_tp (fbillid BIGINT);
