package net.sf.ixviria.example;

import java.util.List;

import net.sf.ixviria.annotations.Delete;
import net.sf.ixviria.annotations.Insert;
import net.sf.ixviria.annotations.Select;
import net.sf.ixviria.annotations.Update;

/**
 * Example mapper: each annotated method becomes a statement named after the method.
 */
public interface PersonMapper {

	@Insert("insert into person (person_id, full_name, email) values (#id#, #name#, #email#)")
	void insertPerson(Person person);

	@Update("update person set email = #email# where person_id = #id#")
	int updateEmail(Person person);

	@Delete("delete from person where person_id = #value#")
	int deletePerson(Integer id);

	@Select(value="select * from person order by person_id", resultClassMapper=Person.class)
	List<Person> findAll();

	// The SQL is in PersonMapper.properties; the result class is the return type.
	@Select
	String findName(Integer id);
}
