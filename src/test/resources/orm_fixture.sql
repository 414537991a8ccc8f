-- Tables of the test fixture (kd.bos.orm.OrmTestBase). Unquoted names, as the ORM writes them.
DROP TABLE IF EXISTS t_fx_material, t_fx_material_l, t_fx_unit, t_fx_bill, t_fx_bill_a, t_fx_bill_l,
    t_fx_billentry, t_fx_billsub, t_fx_bill_mats;

CREATE TABLE t_fx_material (fid bigint PRIMARY KEY, fnumber varchar(50), fname varchar(100));
CREATE TABLE t_fx_material_l (fpkid varchar(36) PRIMARY KEY, fid bigint, flocaleid varchar(10), fname varchar(100));
CREATE TABLE t_fx_unit (fid bigint PRIMARY KEY, fnumber varchar(50), fname varchar(100));

CREATE TABLE t_fx_bill (fid bigint PRIMARY KEY, fbillno varchar(50), fname varchar(100), fqty int,
    famount numeric(23,10), fbilldate timestamp, faudited char(1), fmaterialid bigint, fitemtype varchar(50),
    fitemid bigint);
CREATE TABLE t_fx_bill_a (fid bigint PRIMARY KEY, fremark varchar(200));
CREATE TABLE t_fx_bill_l (fpkid varchar(36) PRIMARY KEY, fid bigint, flocaleid varchar(10), fname varchar(100));
CREATE TABLE t_fx_billentry (fentryid bigint PRIMARY KEY, fid bigint, fseq int, fqty numeric(23,10),
    fmaterialid bigint);
CREATE TABLE t_fx_billsub (fsubentryid bigint PRIMARY KEY, fentryid bigint, fnote varchar(100));
CREATE TABLE t_fx_bill_mats (fpkid bigint PRIMARY KEY, fid bigint, fbasedataid bigint);
