/*
 * Builds an iBATIS SqlMapClient for Spring from XML config and mapping files, plus result maps and
 * statements declared by annotations on mapper classes. Before any XML is read, it pulls the
 * private parser state out of a SqlMapConfigParser by reflection. That state's configuration then
 * gets one result map for each @ResultMap class and one mapped statement for each @Select,
 * @Insert, @Update or @Delete method. The config files are parsed next with the same parser, and
 * extra mapping files follow with a SqlMapParser that shares that state, so XML and annotated
 * entries end up in one configuration.
 */
package net.sf.ixviria.factory;

import com.ibatis.common.xml.NodeletException;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapParser;
import com.ibatis.sqlmap.engine.builder.xml.XmlParserState;
import com.ibatis.sqlmap.engine.config.ResultMapConfig;
import com.ibatis.sqlmap.engine.config.SqlSource;
import com.ibatis.sqlmap.engine.mapping.sql.Sql;
import com.ibatis.sqlmap.engine.mapping.sql.raw.RawSql;
import com.ibatis.sqlmap.engine.mapping.statement.DeleteStatement;
import com.ibatis.sqlmap.engine.mapping.statement.InsertStatement;
import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.mapping.statement.SelectStatement;
import com.ibatis.sqlmap.engine.mapping.statement.UpdateStatement;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import net.sf.ixviria.annotations.Delete;
import net.sf.ixviria.annotations.Insert;
import net.sf.ixviria.annotations.Result;
import net.sf.ixviria.annotations.ResultMap;
import net.sf.ixviria.annotations.Select;
import net.sf.ixviria.annotations.Update;

import org.springframework.beans.BeanUtils;
import org.springframework.core.NestedIOException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;
import org.springframework.util.ClassUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class JavaSqlMapClientFactoryBean 
	extends SqlMapClientFactoryBean {

	private Collection<Class<?>> mapperClasses;
	
	public JavaSqlMapClientFactoryBean() {
	}

	/**
	 * The collection is stored as given, not copied, and is read only when buildSqlMapClient runs.
	 */
	public void setMapperClasses(Collection<Class<?>> mapperClasses) {
		this.mapperClasses = mapperClasses;
	}
	
	/**
	 * Annotated mappers are registered first, then each config resource is parsed in order, then
	 * each mapping resource, all against one parser state. A null or empty configLocations is
	 * rejected with IllegalArgumentException.
	 */
	protected SqlMapClient buildSqlMapClient(Resource[] configLocations, Resource[] mappingLocations, Properties properties) throws IOException {
		if (ObjectUtils.isEmpty(configLocations)) {
			throw new IllegalArgumentException("At least 1 'configLocation' entry is required");
		}
		SqlMapConfigParser configParser = new SqlMapConfigParser();
		SqlMapClient client = null;
		// Obtain SqlMapConfigParser's private state field, needed to register
		// annotated mappers and to parse additional mapping locations.
		XmlParserState state = null;
		// The state is fetched only when mapping files or mapper classes need it; otherwise it
		// stays null and is never used.
		if (mappingLocations != null || this.mapperClasses != null) {
			try {
				Field stateField = SqlMapConfigParser.class.getDeclaredField("state");
				stateField.setAccessible(true);
				state = (XmlParserState) stateField.get(configParser);
			}
			catch (Exception ex) {
				throw new IllegalStateException("iBATIS 2.3.2 'state' field not found in SqlMapConfigParser class - " +
						"please upgrade to IBATIS 2.3.2 or higher in order to use the new 'mappingLocations' feature. " + ex);
			}

		}
		// Process Annotated classes
		if (this.mapperClasses != null) {
			for (Class<?> mapperClass : this.mapperClasses) {
				// Classes without @ResultMap skip only this block; their methods are still scanned
				// for statement annotations below.
				if (mapperClass.isAnnotationPresent(ResultMap.class)) {
					// The result map id is the class's simple name, without package, which is also
					// how nested maps and resultClassMapper refer to it.
					String id = getSimpleName(mapperClass);
					String extended = null;
					String xmlName = null;
					Collection<String> groupByCollection = new ArrayList<String>(); 
					// Only the direct superclass is checked; if it carries @ResultMap, this map
					// extends it by that class's simple name.
					if (mapperClass.getSuperclass().isAnnotationPresent(ResultMap.class)) {
						extended = getSimpleName(mapperClass.getSuperclass());
					}
					
					ResultMap resultMap = mapperClass.getAnnotation(ResultMap.class);
					// Class.class is the unset default, so a class Order annotated with a bare
					// @ResultMap maps rows into Order itself.
					Class<?> resultClass = (resultMap.resultClass().equals(Class.class) ? mapperClass : resultMap.resultClass());

					
					Collection<Method> resultGetters = new ArrayList<Method>();
					// getDeclaredMethods excludes inherited methods, so a superclass's @Result
					// getters are not repeated in this map.
					for (Method method : mapperClass.getDeclaredMethods()) {
						if (isGetter(method) && method.isAnnotationPresent(Result.class)) {
							resultGetters.add(method);
							Result result = method.getAnnotation(Result.class);
							if (result.groupBy()) {
								groupByCollection.add(getPropertyName(method));
							}
						}
					}
					// For example, groupBy getters getId and getName give "id,name"; with no
					// groupBy getters the result is an empty string.
					String groupBy = StringUtils.collectionToCommaDelimitedString(groupByCollection);
					// The new config must be stored as the state's current result config before
					// the loop below, because addResultMapping is reached through
					// state.getResultConfig().
					ResultMapConfig resultConfig = state.getConfig().newResultMapConfig(id, resultClass, groupBy, extended, xmlName);
					state.setResultConfig(resultConfig);
					for (Method resultGetter : resultGetters) {
						Result result = resultGetter.getAnnotation(Result.class);
						
						String propertyName = getPropertyName(resultGetter);
						String columnName = null;
						Integer columnIndex = null;
						Class<?> javaClass = null;
						String jdbcType = null;
						String nullValue = null;
						String notNullColumn = null;
						String statementName = null;
						String resultMapName = null;
						// columnIndex, javaClass, notNullColumn and statementName are never filled
						// from the annotation and stay null.
						Object typeHandlerImpl = null;
						
						// @Result attributes
						columnName = getIfNotEmpty(result.column());
						jdbcType = getIfNotEmpty(result.jdbcType());
						nullValue = getIfNotEmpty(result.nullValue());
						
						// @Result nested attributes
						if (isNotEmpty(result.resultMap())) {
							// The nested map is referenced by its class's simple name, which
							// matches the ids created for @ResultMap classes.
							resultMapName = getSimpleName(result.resultMap());
						}
						
						// @Result type handler
						if (isNotEmpty(result.typeHandler())) {
							// Each result that names a handler gets its own new instance, built
							// with the class's no-argument constructor.
							typeHandlerImpl = BeanUtils.instantiateClass(result.typeHandler());
						}
						
						state.getResultConfig().addResultMapping(propertyName, columnName, columnIndex, javaClass, 
	                                     				jdbcType, nullValue, notNullColumn, statementName, 
	                                     				resultMapName, typeHandlerImpl);
					}

				}
					
				// SQL not given inline falls back to a resource named after the class in its
				// package, e.g. a/b/OrderMapper.properties, with keys equal to method names. If no
				// such resource exists, the properties are empty and lookups return null.
				String path = ClassUtils.classPackageAsResourcePath(mapperClass);
				String filename = mapperClass.getSimpleName() + ".properties";
				Properties statementMappings = PropertiesLoaderUtils.loadAllProperties(path + '/' + filename);
					
				// Every mapper class is scanned here, whether or not it has @ResultMap.
				for (Method method : mapperClass.getDeclaredMethods()) {
					// When a method carries several statement annotations, the first match in the
					// order Select, Insert, Update, Delete decides the statement type.
					if (method.isAnnotationPresent(Select.class) || 
						method.isAnnotationPresent(Insert.class) || 
						method.isAnnotationPresent(Update.class) || 
						method.isAnnotationPresent(Delete.class)) {
						// The statement id is the bare method name, without class or package.
						String id = method.getName();
						
						String parameterMapName = null;
						Class<?> parameterClass = null;
						
						String resultMapName = null;
						String[] additionalResultMapNames = null;
						Class<?> resultClass = null;
						Class<?>[] additionalResultClasses = null;
						
						String cacheModelName = null;
						String resultSetType = null;
						
						Integer fetchSizeInt = null;
						boolean allowRemappingBool = false;
						Integer timeout = null;
						String xmlResultName = null;
						
						// Declared final so that the anonymous SqlSource below can capture it.
						final String sql;
						
						MappedStatement statement;
						if (method.isAnnotationPresent(Select.class)) {
							statement = new SelectStatement();
							Select select = method.getAnnotation(Select.class);
							// Inline SQL in the annotation wins over the properties entry; a blank
							// value falls back to the entry keyed by the method name.
							if (isNotEmpty(select.value())) {
								sql = select.value();
							}
							else {
								sql = statementMappings.getProperty(id);
							}
							
							// A resultClassMapper sends rows through that class's result map;
							// otherwise the declared return type is used directly as the result
							// class.
							if (isNotEmpty(select.resultClassMapper())) {
								resultMapName = getSimpleName(select.resultClassMapper());
							}
							else {
								resultClass = method.getReturnType();
							}
							
							// The default of 5 applies unless it is set to zero or below, in which
							// case timeout stays null.
							if (select.timeout() > 0) {
								timeout = select.timeout();
							}
						}
						
						else if (method.isAnnotationPresent(Insert.class)) {
							statement= new InsertStatement();
							Insert insert = method.getAnnotation(Insert.class);
							
							if (isNotEmpty(insert.value())) {
								sql = insert.value();
							}
							else {
								sql = statementMappings.getProperty(id);
							}
							
							if (insert.timeout() > 0) {
								timeout = insert.timeout();
							}
						}
						 
						else if (method.isAnnotationPresent(Update.class)) {
							statement = new UpdateStatement();
							Update update = method.getAnnotation(Update.class);
							
							if (isNotEmpty(update.value())) {
								sql = update.value();
							}
							else {
								sql = statementMappings.getProperty(id);
							}
							
							if (update.timeout() > 0) {
								timeout = update.timeout();
							}
						} 
						
						else if (method.isAnnotationPresent(Delete.class)) {
							statement = new DeleteStatement();
							Delete delete = method.getAnnotation(Delete.class);
							
							if (isNotEmpty(delete.value())) {
								sql = delete.value();
							}
							else {
								sql = statementMappings.getProperty(id);
							}
							
							if (delete.timeout() > 0) {
								timeout = delete.timeout();
							}
						}
						else {
							// We should not get here
							throw new IllegalStateException();
						}
						// Each getSql call wraps the same fixed text in a new RawSql, so no
						// dynamic SQL elements are processed.
						SqlSource sqlSource = new SqlSource() {
							public Sql getSql() {
								return new RawSql(sql);
							}
						};
						
						// Only the first parameter's type becomes the parameter class; a method
						// with no parameters leaves it null.
						if (method.getParameterTypes().length > 0)
							parameterClass = method.getParameterTypes()[0];
						
						// This registers the statement in the shared configuration before any
						// config file is parsed.
						state.getConfig().newMappedStatementConfig(				
								id,
								statement,
								sqlSource,
								parameterMapName,
								parameterClass,
								resultMapName,
								additionalResultMapNames,
								resultClass,
								additionalResultClasses,
								resultSetType,
								fetchSizeInt, 
								allowRemappingBool, 
								timeout, 
								cacheModelName, 
								xmlResultName);
					}
				}
			}
		}

		// All config files are parsed by the same parser in turn, and client is overwritten each
		// time, so the client from the last file is returned.
		int configIndex = 0;
		while (configIndex < configLocations.length) {
			InputStream inputStream = configLocations[configIndex].getInputStream();
			try {
				client = configParser.parse(inputStream, properties);
				configIndex++;
			}
			catch (RuntimeException ex) {
				// The cause of the runtime exception is attached, not the exception itself.
				// configIndex still points at the failing resource because it advances only after
				// a successful parse.
				throw new NestedIOException("Failed to parse config resource: " + configLocations[configIndex], ex.getCause());
			}
			finally {
				// The stream is closed whether parsing succeeds or throws.
				inputStream.close();
			}
		}
		// Only perform custom parsing if we have mapping locations.
		if (mappingLocations != null) {
			// Parse the additional mapping files with the config parser's state.
			SqlMapParser mapParser = new SqlMapParser(state);
			// Mapping files are parsed after all config files, into the same state that holds the
			// annotated entries.
			int mappingIndex = 0;
			while (mappingIndex < mappingLocations.length) {
				InputStream mappingStream = mappingLocations[mappingIndex].getInputStream();
				try {
					mapParser.parse(mappingStream);
					mappingIndex++;
				}
				catch (NodeletException ex) {
					// mappingIndex advances only on success, so the message names the resource
					// that failed.
					throw new NestedIOException("Failed to parse mapping resource: " + mappingLocations[mappingIndex], ex);
				}
				finally {
					mappingStream.close();
				}
			}
		}
		
		return client;
	}
	
	private static String getSimpleName(Class<?> clazz) {
		return clazz.getSimpleName();
	}
	
	private static boolean isGetter(Method method) {
		// Matches any name longer than three characters that starts with "get", e.g. getX. Return
		// type and parameters are not checked, and is-prefixed getters are not matched.
		return (method.getName().length() > 3 && method.getName().startsWith("get"));
	}
	
	private static String getPropertyName(Method getterMethod) {
		// Drops the "get" prefix and lowercases only the first letter, e.g. getOrderId gives
		// orderId and getURL gives uRL.
		return StringUtils.uncapitalize(getterMethod.getName().substring(3));
	}
	
	private static boolean isNotEmpty(String string) {
		// Whitespace-only strings count as empty.
		return (string != null && string.trim().length() > 0);
	}

	private String getIfNotEmpty(String string) {
		return isNotEmpty(string) ? string : null;
	}
	
	private boolean isNotEmpty(Class<?> clazz) {
		// Class.class is the annotations' unset default, so it counts as empty just like null.
		return (clazz != null && !clazz.equals(Class.class));
	}
}
