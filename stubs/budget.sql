/*
 * Stand-in schema of the budget database: only the tables and columns that the SQL of
 * PaymentDocuments and CashPayments reads, plus a few columns other parts of the service use.
 * Firebird 3, SQL dialect 3. stubs/firebird creates the database (default character set WIN1251)
 * and runs this script in it as SYSDBA; user BUDGET gets the grants at the end.
 *
 * Dates are INTEGER yyyymmdd (20230115), as DOMUtils reads them with getInt. inn is BIGINT
 * (read with getDouble), inn20 (KPP) is VARCHAR. Sums are NUMERIC(18,2).
 */

create table Organizations (
  id integer not null primary key,
  inn bigint,
  inn20 varchar(20),
  name varchar(1024),
  address varchar(1024)
);

create table Org_Accounts (
  id integer not null primary key,
  Org_Ref integer
);

/* Facial accounts. ServiceAccount = 1 marks the accounts CashPayments reports on. */
create table FacialAcc_Cls (
  id integer not null primary key,
  Org_Ref integer,
  ServiceAccount integer
);

/*
 * Contracts. Adjustments share innernumber; the base record has adjustmentnumber 0.
 * ReviewResult: 1 accepted, 2 refused.
 */
create table Agreements (
  id integer not null primary key,
  innernumber integer,
  adjustmentnumber integer,
  realid bigint,
  docnumber varchar(64),
  agreementdate integer,
  rnclientid varchar(16),
  rnyear integer,
  rnnumber integer,
  reestrVersion integer,
  client_ref integer,
  client_inn bigint,
  client_inn20 varchar(20),
  client_name varchar(1024),
  executer_inn bigint,
  executer_inn20 varchar(20),
  executer_name varchar(1024),
  executer_address varchar(1024),
  agreementSumma numeric(18,2),
  ReviewDate integer,
  ReviewResult integer,
  ReviewNote varchar(1024)
);

/* Budget promises of a contract: ps.anumber / ps.innerpromisenum. */
create table PaymentSchedule (
  id integer not null primary key,
  agreementref integer,
  anumber integer,
  innerpromisenum integer
);

/* Facial-finance documents (payment orders): progindex 61, 63, 73. */
create table facialfincaption (
  id integer not null primary key,
  progindex integer,
  docnumber varchar(64),
  documentdate integer,
  acceptdate integer,
  credit numeric(18,2),
  Note varchar(1024),
  ClsType integer,
  SourceAccount integer,
  DestAccount integer,
  SourceFacialAcc_Cls integer,
  DestFacialAcc_Cls integer
);

/* Lines of facialfincaption (recordindex = facialfincaption.id). */
create table facialfindetail (
  id integer not null primary key,
  recordindex integer,
  progindex integer,
  sourcepromise integer,
  sourcebudgetpromise integer,
  destpromise integer,
  destbudgetpromise integer,
  SourceMeansType integer,
  DestMeansType integer,
  SourceFacialAcc_Cls integer,
  SourceKVSR integer,
  SourceKFSR varchar(16),
  SourceKCSR integer,
  SourceKVR integer,
  SourceKESR varchar(16),
  SourceSubKESR varchar(16),
  credit numeric(18,2)
);

/* Corrections: OriginalProgIndex 61 or 63. */
create table CorrectionCaption (
  id integer not null primary key,
  OriginalProgIndex integer,
  acceptdate integer
);

/* Lines of CorrectionCaption (RecordIndex = CorrectionCaption.id): ProgIndex 315 source, 316 destination. */
create table CorrectionDetail (
  id integer not null primary key,
  RecordIndex integer,
  ProgIndex integer,
  promise integer,
  budgetpromise integer
);

/* Links a CorrectionDetail line (ChildId) to its facialfindetail line (ParentId). */
create table LinkRecords (
  ParentId integer not null,
  ChildId integer not null,
  primary key (ParentId, ChildId)
);

create table DocTypes (
  id integer not null primary key,
  name varchar(1024)
);

/* Execution documents (progindex 308). */
create table ExecutionDocumentsCaption (
  id integer not null primary key,
  docnumber varchar(64),
  documentdate integer,
  acceptdate integer,
  summa numeric(18,2),
  DocType integer,
  AgreementInnerNumber integer,
  SupplierAcc_Ref integer,
  Recipient_Ref integer
);

/* Quotes (posting date and facial account of Incomes32 rows). */
create table QuotesTitle (
  id integer not null primary key,
  acceptdate integer,
  FacialAccCls integer
);

/* Incomes (progindex 45); recordindex = QuotesTitle.id. */
create table Incomes32 (
  id integer not null primary key,
  recordindex integer,
  progindex integer,
  DocNum varchar(64),
  DocDate integer,
  debit numeric(18,2),
  Note varchar(1024),
  AccountRef integer,
  MeansType integer
);

/* Classifiers. */
create table KVSR (
  Id integer not null primary key,
  Code varchar(32),
  Name varchar(1024),
  ModifyDate timestamp
);

create table KCSR (
  Id integer not null primary key,
  Code varchar(32),
  Name varchar(1024),
  ModifyDate timestamp
);

create table KVR (
  Id integer not null primary key,
  Code varchar(32),
  Name varchar(1024),
  ModifyDate timestamp
);

/* Constants. */
create table intconst (
  progindex integer not null,
  constindex integer not null,
  ConstValue integer,
  primary key (progindex, constindex)
);

create table varcharconst (
  progindex integer not null,
  constindex integer not null,
  ConstValue varchar(1024),
  primary key (progindex, constindex)
);

/* (50, 48): the means type and the LIKE pattern of facial accounts for payment orders without a contract. */
insert into intconst (progindex, constindex, ConstValue) values (50, 48, 1);
insert into varcharconst (progindex, constindex, ConstValue) values (50, 48, '%');

grant select, insert, update, delete on Organizations to user BUDGET;
grant select, insert, update, delete on Org_Accounts to user BUDGET;
grant select, insert, update, delete on FacialAcc_Cls to user BUDGET;
grant select, insert, update, delete on Agreements to user BUDGET;
grant select, insert, update, delete on PaymentSchedule to user BUDGET;
grant select, insert, update, delete on facialfincaption to user BUDGET;
grant select, insert, update, delete on facialfindetail to user BUDGET;
grant select, insert, update, delete on CorrectionCaption to user BUDGET;
grant select, insert, update, delete on CorrectionDetail to user BUDGET;
grant select, insert, update, delete on LinkRecords to user BUDGET;
grant select, insert, update, delete on DocTypes to user BUDGET;
grant select, insert, update, delete on ExecutionDocumentsCaption to user BUDGET;
grant select, insert, update, delete on QuotesTitle to user BUDGET;
grant select, insert, update, delete on Incomes32 to user BUDGET;
grant select, insert, update, delete on KVSR to user BUDGET;
grant select, insert, update, delete on KCSR to user BUDGET;
grant select, insert, update, delete on KVR to user BUDGET;
grant select, insert, update, delete on intconst to user BUDGET;
grant select, insert, update, delete on varcharconst to user BUDGET;

commit;
