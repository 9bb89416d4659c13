-- Stand-in data for the base products' databases: what the upgrader's SQL reads and writes.
-- stubs/start.sh and the tests run it into an H2 database (MSSQLServer mode for RPOS7, RPOS6 and
-- DE, Oracle mode for HQ).

-- RPOS7 and RPOS6: version and customer id of the default shop.
CREATE TABLE med_shop_mast (msm_customerid VARCHAR(20), msm_rcver VARCHAR(40), msm_default INT, msm_shop_code VARCHAR(20));
INSERT INTO med_shop_mast VALUES ('10045', '7.0.9.5', 1, NULL);

-- DE: its version, in the form CommonUtils.parseVersion gives (6.0.2 here); the customer id comes
-- from med_shop_mast.
CREATE TABLE gft_product_config (gpc_crnt_verid VARCHAR(40));
INSERT INTO gft_product_config VALUES ('6000002000');

-- HQ
CREATE TABLE view_gst_customer_details (customer_id VARCHAR(20), product_version VARCHAR(40));
INSERT INTO view_gst_customer_details VALUES ('10045', '3.0.4.5');

-- Tickets and upgrade outcomes that RPOS7, RPOS6 and DE hand on to SAM.
CREATE TABLE POST_TO_CRM (PTC_PURPOSE VARCHAR(40), PTC_META_DATA CLOB, PTC_STATUS CHAR(1), PTC_DATETIME TIMESTAMP);
