create table person (person_id int primary key, full_name varchar(50), email varchar(50));
