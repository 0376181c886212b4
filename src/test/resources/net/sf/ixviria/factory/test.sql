create table owner (id int, name varchar(20), status varchar(20), note varchar(20));
create table pet (owner_id int, pet_name varchar(20));
insert into owner values (1, 'ann', 'active', null), (2, 'bob', 'idle', 'vet');
insert into pet values (1, 'rex'), (1, 'tom'), (2, 'max');
