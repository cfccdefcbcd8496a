create table application_property (name varchar(255) not null, value varchar(255), primary key (name)) ENGINE=InnoDB;
