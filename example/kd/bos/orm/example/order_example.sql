-- Tables of OrderExample (dropped and created again on each run).
DROP TABLE IF EXISTS t_ex_material, t_ex_material_l, t_ex_order, t_ex_orderentry;
CREATE TABLE t_ex_material (fid bigint PRIMARY KEY, fnumber varchar(50), fname varchar(100));
CREATE TABLE t_ex_material_l (fpkid varchar(36) PRIMARY KEY, fid bigint, flocaleid varchar(10), fname varchar(100));
CREATE TABLE t_ex_order (fid bigint PRIMARY KEY, fbillno varchar(50), fcustomer varchar(100), forderdate timestamp);
CREATE TABLE t_ex_orderentry (fentryid bigint PRIMARY KEY, fid bigint, fmaterialid bigint, fqty numeric(23,10));
