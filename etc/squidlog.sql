-- Schema of database squidlog: the fact table, whose partitions inherit it, and one table per
-- aggregate of etc/SquidLog.xml (db_id, levels, count, bytes).
create table squidlog (
  server_id bigint, time_id bigint, duration bigint, clientip_id bigint, resultcodes_id bigint,
  bytes bigint, method_id bigint, host_id bigint, cachecodes_id bigint, mimes_id bigint
);
create table agg_server (db_id bigint primary key, server varchar, count bigint, bytes bigint);
create table agg_time (db_id bigint primary key, time timestamp, count bigint, bytes bigint);
create table agg_clientip (db_id bigint primary key, clientip varchar, count bigint, bytes bigint);
create table agg_resultcodes (db_id bigint primary key, resultcode varchar, resultsubcode varchar,
  count bigint, bytes bigint);
create table agg_method (db_id bigint primary key, method varchar, count bigint, bytes bigint);
create table agg_host (db_id bigint primary key, host varchar(100), count bigint, bytes bigint);
create table agg_cachecodes (db_id bigint primary key, cachecode varchar, cachesubcode varchar(80),
  count bigint, bytes bigint);
create table agg_mimes (db_id bigint primary key, mime varchar(30), mimesub varchar(60),
  count bigint, bytes bigint);
