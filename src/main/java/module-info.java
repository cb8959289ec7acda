/**
 * Declares the module that exports the JSON-RPC client package and passes Jackson, servlet, AOP
 * utilities and java.net.http on to its users.
 */
module org.evdevia.jackson.rpc2 {
	requires transitive com.fasterxml.jackson.core;
	requires transitive com.fasterxml.jackson.databind;
	requires transitive jakarta.servlet;
	requires transitive org.evdevia.util.aop;
	requires org.evdevia.util.http;
	requires org.slf4j;
	requires transitive java.net.http;

	exports org.evdevia.jackson.rpc2;
}
