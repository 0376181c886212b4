/*
 * Runs each kind of statement once against the Spring-configured client and prints every result,
 * so a test can compare the printed text line by line.
 */
package net.sf.ixviria.example;

import com.ibatis.sqlmap.client.SqlMapClient;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the example's Spring context and runs statements by id on its SqlMapClient.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("net/sf/ixviria/example/applicationContext.xml");
		try {
			// Looks up the client by type, which fails unless the context holds exactly one
			// SqlMapClient bean.
			SqlMapClient client = context.getBean(SqlMapClient.class);
			// The test expects both inserts to print null.
			System.out.println("insert: " + client.insert("insertPerson", new Person(1, "Ann", "ann@example.org")));
			System.out.println("insert: " + client.insert("insertPerson", new Person(2, "Bob", "bob@example.org")));
			// Changes only Bob's email, so this prints 1 and findAll later shows the new address.
			System.out.println("update: " + client.update("updateEmail", new Person(2, "Bob", "bob@example.net")));
			for (Object person : client.queryForList("findAll")) {
				System.out.println("read: " + person);
			}
			// The 1 binds to findName's Integer parameter.
			System.out.println("name of 1: " + client.queryForObject("findName", 1));
			System.out.println("delete: " + client.delete("deletePerson", 1));
			// Deleting id 1 leaves only Bob, so this prints 1.
			System.out.println("count: " + client.queryForObject("countPersons"));
		}
		finally {
			// Closing in finally releases the context even when a statement throws.
			context.close();
		}
	}
}
