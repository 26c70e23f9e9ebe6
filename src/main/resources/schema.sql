-- Metadata objects named by the plug-ins' own SQL (PostgreSQL). Runs at every start: every
-- statement is idempotent and the seed rows are not duplicated.

-- User configurations of a form (SaveConfig, DeleteConfig)
create table if not exists lui_t_user_config (
    id            numeric primary key,
    parent_app    text,
    parent_form   text,
    parent_config text,
    name          text,
    order_by      text,
    menu_appr     text,
    user_name     text
);

create sequence if not exists lui_q_user_config;

-- Query-by-example conditions of a user configuration (SaveConfig)
create table if not exists lui_t_user_condition (
    row_number  numeric,
    column_code text,
    condition   text,
    usrcfg_id   numeric
);

-- User preferences of a form, per configuration (SaveConfig, DeleteConfig, ClearVisual)
create table if not exists lui_t_user_pref (
    value         text,
    user_name     text,
    element_code  text,
    form_code     text,
    property_code text,
    config_code   text,
    app_code      text,
    work_place    text,
    usrcfg_id     numeric
);

-- Application properties kept in the database (ApplicationProperty, Help, Print, Statistic).
-- A row with lang_code null holds the value for every language; a row for the language wins.
-- The rows of the common application code LUI serve an application that has no row of its own.
create table if not exists lui_t_application_property (
    app_code  text not null,
    code      text not null,
    lang_code text,
    value     text,
    in_memory char(1) not null default 'Y'
);

create or replace function lui_f_get_application_property(p_app_code text, p_code text, p_lang_code text)
returns text language sql stable as $$
    select value from lui_t_application_property
     where app_code in ($1, 'LUI') and code = $2 and (lang_code = $3 or lang_code is null)
     order by app_code <> $1, lang_code is null
     limit 1
$$;

-- The stylesheets (and the scripts their pages call) of the Help, Print and Statistic pages
insert into lui_t_application_property (app_code, code, value)
select 'LUI', s.code, s.value
  from (values ('HELP_CSS', $css$<style>
body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #999;padding:2px 4px}
.Variables,.TitleShow,.TitleHidden{cursor:pointer;text-decoration:underline}
.Hide>.Hided,.Hide>.TitleShow,.Container:not(.Hide)>.TitleHidden,.Switchable{display:none}
.Code .Switchable.Code,.HC .Switchable.HC,.SysMenu .Switchable.SysMenu{display:revert}
.Code .UnSwitchCode,.HC .UnSwitchHC,.SysMenu .UnSwitchSysMenu{display:none}
</style>
<script>function $(id){return document.getElementById(id)}function Hide(e){e.classList.add('Hide')}
function Show(e){e.classList.remove('Hide')}function Set(e,c){e.classList.toggle(c.slice(1),c[0]=='+')}</script>
$css$),
               ('PRINT_CSS', $css$<style>
body{font-family:sans-serif}.Print_Title{font-weight:bold;margin:8px 0}
table.Print{border-collapse:collapse}.Print td,.Print th{border:1px solid #999;padding:2px 4px}
.R{text-align:right}.C{text-align:center}.W{white-space:nowrap}
</style>
$css$),
               ('STATISTIC_CSS', $css$<style>
body{font-family:sans-serif}table{border-collapse:collapse}td,th{border:1px solid #999;padding:2px 4px}
.Variables,.TitleShow,.TitleHidden{cursor:pointer;text-decoration:underline}
.Hidable .Hide>.Hided,.Hidable .Hide>.TitleShow,.Hidable .Container:not(.Hide)>.TitleHidden,.Switchable{display:none}
.HC .Switchable.HC,.Depends .Switchable.Depends,.Property .Switchable.Property,.Variable .Switchable.Variable{display:revert}
.HC .UnSwitchHC,.Depends .UnSwitchDepends,.Property .UnSwitchProperty,.Variable .UnSwitchVariable{display:none}
</style>
<script>function $(id){return document.getElementById(id)}function Hide(e){e.classList.add('Hide')}
function Show(e){e.classList.remove('Hide')}function Set(e,c){e.classList.toggle(c.slice(1),c[0]=='+')}</script>
$css$)) s(code, value)
 where not exists (select 1 from lui_t_application_property p where p.app_code = 'LUI' and p.code = s.code);

-- Stored values of element properties, e.g. the file of a FILE element (ElementFILE2File)
create table if not exists lui_t_value (
    app_code      text,
    form_code     text,
    config_code   text,
    element_code  text,
    property_code text,
    valueb        bytea
);

-- DBMS data type -> Lui data type (Columns2JSON; the data converter's dbmsTypes).
-- dbms_type is the vendor code of LuiDbConn.getDBvendor(), dbms_datatype the type name as the
-- JDBC driver gives it.
create table if not exists lui_t_data_convert (
    dbms_type           text not null,
    app_code            text not null,
    dbms_datatype       text not null,
    lui_datatype        text not null,
    is_default4dbms2lui char(1) not null default 'Y',
    primary key (dbms_type, app_code, dbms_datatype)
);

insert into lui_t_data_convert (dbms_type, app_code, dbms_datatype, lui_datatype, is_default4dbms2lui)
values ('PG', 'LUI', 'int2',        'NUMBER',   'Y'),
       ('PG', 'LUI', 'int4',        'NUMBER',   'Y'),
       ('PG', 'LUI', 'int8',        'NUMBER',   'Y'),
       ('PG', 'LUI', 'numeric',     'NUMBER',   'Y'),
       ('PG', 'LUI', 'float4',      'NUMBER',   'Y'),
       ('PG', 'LUI', 'float8',      'NUMBER',   'Y'),
       ('PG', 'LUI', 'varchar',     'CHAR',     'Y'),
       ('PG', 'LUI', 'text',        'CHAR',     'Y'),
       ('PG', 'LUI', 'bpchar',      'CHAR',     'Y'),
       ('PG', 'LUI', 'char',        'CHAR',     'Y'),
       ('PG', 'LUI', 'name',        'CHAR',     'Y'),
       ('PG', 'LUI', 'bool',        'CHAR',     'Y'),
       ('PG', 'LUI', 'time',        'CHAR',     'Y'),
       ('PG', 'LUI', 'date',        'DATE',     'Y'),
       ('PG', 'LUI', 'timestamp',   'DATETIME', 'Y'),
       ('PG', 'LUI', 'timestamptz', 'DATETIME', 'Y')
on conflict do nothing;

-- Database connections of an application (Columns2JSON): code = connection code
create table if not exists lui_t_dtdbc (
    code     text,
    name     text,
    app_code text
);

-- What a PL/pgSQL block (PLPGSQL execute) leaves for the form, in session variables set with
-- set_config(name, json_text, false):
--   LUI.ELEMENTS        {"<element code>":{"EType":"ITEM","Seq":"1","Name":"..","Parent":"Form","Value":"..",<property>:<value>},...}
--   LUI.FORM_PROPERTIES {"<property>":"<value>",...}
--   LUI.APP_PROPERTIES  {"<property>":"<value>",...}
-- An unset or cleared variable reads as an empty object.
create or replace function lui_f_api_json(p_name text)
returns json language sql stable as $$
    select coalesce(nullif(current_setting($1, true), ''), '{}')::json
$$;

create or replace function lui_f_api_get_elements()
returns setof text language sql stable as $$
    select k from json_object_keys(lui_f_api_json('LUI.ELEMENTS')) with ordinality as e(k, n)
     group by k order by min(n)
$$;

create or replace function lui_f_api_get_element_properties(code text)
returns table (code text, value text) language sql stable as $$
    select p.key, p.value
      from json_each_text(coalesce(lui_f_api_json('LUI.ELEMENTS') -> $1, '{}')) p
$$;

create or replace function lui_f_api_get_form_properties()
returns table (code text, value text) language sql stable as $$
    select p.key, p.value from json_each_text(lui_f_api_json('LUI.FORM_PROPERTIES')) p
$$;

create or replace function lui_f_api_get_app_properties()
returns table (code text, value text) language sql stable as $$
    select p.key, p.value from json_each_text(lui_f_api_json('LUI.APP_PROPERTIES')) p
$$;
