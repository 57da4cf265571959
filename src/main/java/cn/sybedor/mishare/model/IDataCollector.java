/*
 * Contract for reporting page views and named events, each with optional extra strings.
 */
package cn.sybedor.mishare.model;

public interface IDataCollector {

	void reportPage(String pageName, String cat1, String cat2,
			String... extras);

	void reportEvent(String event, String... extras);
}
