/*
 * Row bean for the person table: the annotated getters map the columns person_id, full_name and
 * email to its three fields, and toString gives the line the example prints.
 */
package net.sf.ixviria.example;

import net.sf.ixviria.annotations.Result;
import net.sf.ixviria.annotations.ResultMap;

/**
 * Example domain class: its annotated getters make the result map "Person".
 */
@ResultMap
public class Person {

	private int id;
	private String name;
	private String email;

	public Person() {
	}

	public Person(int id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	@Result(column="person_id")
	public int getId() {
		return id;
	}

	@Result(column="full_name")
	public String getName() {
		return name;
	}

	@Result(column="email")
	public String getEmail() {
		return email;
	}

	public String toString() {
		return id + " " + name + " " + email;
	}
}
