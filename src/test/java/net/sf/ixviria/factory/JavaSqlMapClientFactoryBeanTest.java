/*
 * Tests the factory bean that builds an iBATIS SqlMapClient from a config file, optional XML
 * mapping files and annotated classes. Each test gets a fresh H2 database loaded from two scripts.
 * The build helper sets the config, any mappings, the data source and the classes, then calls
 * afterPropertiesSet before getObject. The nested classes supply the annotated result maps and
 * statements, and Upper is a type handler that upper-cases a column.
 */
package net.sf.ixviria.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.extensions.ParameterSetter;
import com.ibatis.sqlmap.client.extensions.ResultGetter;
import com.ibatis.sqlmap.client.extensions.TypeHandlerCallback;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ixviria.annotations.Result;
import net.sf.ixviria.annotations.ResultMap;
import net.sf.ixviria.annotations.Select;
import net.sf.ixviria.example.ExampleMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.NestedIOException;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

public class JavaSqlMapClientFactoryBeanTest {

	/**
	 * Recreated before each test and shut down after it, so no rows carry over between tests.
	 */
	private EmbeddedDatabase dataSource;

	@Before
	public void createDatabase() {
		dataSource = new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2)
				.addScript("net/sf/ixviria/example/schema.sql").addScript("net/sf/ixviria/factory/test.sql").build();
	}

	@After
	public void shutdownDatabase() {
		dataSource.shutdown();
	}

	@Test
	public void configOwnSqlMapRunsStatement() throws Exception {
		// With no mapping files, countPersons must come from the config's own sql maps, and the
		// table starts empty.
		assertEquals(0, build(null).queryForObject("countPersons"));
	}

	@Test
	public void configErrors() throws Exception {
		JavaSqlMapClientFactoryBean factory = new JavaSqlMapClientFactoryBean();
		try {
			// With no config location set, the factory rejects itself with
			// IllegalArgumentException.
			factory.afterPropertiesSet();
			fail();
		}
		catch (IllegalArgumentException expected) {
		}
		// The unclosed root element makes parsing fail, and the error message must name the
		// resource's description.
		factory.setConfigLocation(new ByteArrayResource("<sqlMapConfig>".getBytes(), "broken config"));
		try {
			factory.afterPropertiesSet();
			fail();
		}
		catch (NestedIOException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("broken config"));
		}
	}

	@Test
	public void annotatedResultMaps() throws Exception {
		List<?> owners = build(null, Base.class, Pet.class, Owner.class, OwnerMapper.class).queryForList("owners");
		// groupBy folds the join's rows into one owner each, with the nested pets in a list.
		assertEquals(2, owners.size());
		Owner ann = (Owner) owners.get(0);
		assertEquals(1, ann.getId());
		assertEquals("ann", ann.getName());
		// ACTIVE comes through Upper's type handler.
		assertEquals("ACTIVE", ann.getStatus());
		// "none" is the nullValue declared on getNote.
		assertEquals("none", ann.getNote());
		assertEquals(2, ann.getPets().size());
		// Pets come back as maps keyed by property name, in the query's pet_name order.
		assertEquals("rex", ann.getPets().get(0).get("petName"));
		assertEquals("vet", ((Owner) owners.get(1)).getNote());
	}

	@Test
	public void selectTimeouts() throws Exception {
		ExtendedSqlMapClient client = (ExtendedSqlMapClient) build(null, Base.class, Pet.class, Owner.class, OwnerMapper.class);
		// owners sets no timeout yet reports 5, while countOwners sets timeout=0 and reports none.
		assertEquals(Integer.valueOf(5), client.getMappedStatement("owners").getTimeout());
		assertNull(client.getMappedStatement("countOwners").getTimeout());
		assertEquals(2, client.queryForObject("countOwners"));
	}

	@Test
	public void mappingLocations() throws Exception {
		// ownerIds comes from the XML file, and its second row has id 2.
		List<?> bases = build(new ClassPathResource("net/sf/ixviria/factory/mapping.xml"), Base.class).queryForList("ownerIds");
		assertEquals(2, ((Base) bases.get(1)).getId());
		try {
			// A broken mapping file fails the build the same way a broken config does, with the
			// description in the message.
			build(new ByteArrayResource("<sqlMap>".getBytes(), "broken mapping"), Base.class);
			fail();
		}
		catch (NestedIOException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("broken mapping"));
		}
	}

	@Test
	public void exampleStatements() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures everything the example prints, and autoflush keeps the buffer current.
		System.setOut(new PrintStream(printed, true));
		try {
			ExampleMain.main(new String[0]);
		}
		finally {
			// Restored in finally so a failing example does not leave System.out redirected.
			System.setOut(out);
		}
		// Line separators are normalized so the comparison holds on any platform.
		assertEquals("insert: null\ninsert: null\nupdate: 1\nread: 1 Ann ann@example.org\nread: 2 Bob bob@example.net\n"
				+ "name of 1: Ann\ndelete: 1\ncount: 1\n", printed.toString().replace(System.lineSeparator(), "\n"));
	}

	/**
	 * A null location means no mapping files are set.
	 */
	private SqlMapClient build(Resource mappingLocation, Class<?>... mapperClasses) throws Exception {
		JavaSqlMapClientFactoryBean factory = new JavaSqlMapClientFactoryBean();
		factory.setConfigLocation(new ClassPathResource("net/sf/ixviria/example/sqlMapConfig.xml"));
		if (mappingLocation != null) {
			factory.setMappingLocations(new Resource[] {mappingLocation});
		}
		factory.setDataSource(dataSource);
		factory.setMapperClasses(Arrays.asList(mapperClasses));
		factory.afterPropertiesSet();
		return factory.getObject();
	}

	@ResultMap
	public static class Base {

		private int id;

		@Result(column="id")
		public int getId() {
			return id;
		}
	}

	// The result class is a map; the class only declares its columns.
	@ResultMap(resultClass=HashMap.class)
	public static class Pet {

		@Result(column="pet_name")
		public String getPetName() {
			// The test reads pet data from the maps, not from this getter.
			return null;
		}
	}

	@ResultMap
	public static class Owner extends Base {

		private String name;
		private String status;
		private String note;
		private List<Map<String, Object>> pets;

		/**
		 * Rows with the same name merge into one Owner, and each row adds to its pets.
		 */
		@Result(column="name", groupBy=true)
		public String getName() {
			return name;
		}

		@Result(column="status", typeHandler=Upper.class)
		public String getStatus() {
			return status;
		}

		@Result(column="note", nullValue="none")
		public String getNote() {
			return note;
		}

		/**
		 * This has no column: the nested Pet map fills the list from each grouped row.
		 */
		@Result(resultMap=Pet.class)
		public List<Map<String, Object>> getPets() {
			return pets;
		}
	}

	public interface OwnerMapper {

		/**
		 * Ordering by owner id, then pet name, keeps each owner's rows together and fixes the
		 * order the test expects.
		 */
		@Select(value="select o.*, p.pet_name from owner o join pet p on p.owner_id = o.id order by o.id, p.pet_name", resultClassMapper=Owner.class)
		List<Owner> owners();

		@Select(value="select count(*) from owner", timeout=0)
		Integer countOwners();
	}

	public static class Upper implements TypeHandlerCallback {

		public Object getResult(ResultGetter getter) throws SQLException {
			// Reads the column as a string and upper-cases it.
			return getter.getString().toUpperCase();
		}

		public void setParameter(ParameterSetter setter, Object parameter) throws SQLException {
			// Parameters are bound as given; only results are upper-cased.
			setter.setString((String) parameter);
		}

		public Object valueOf(String s) {
			return s;
		}
	}
}
