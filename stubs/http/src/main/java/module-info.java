/**
 * Stand-in for the maker's utility module org.evdevia.util.http, with only the members that
 * jackson-rpc2 calls.
 */
module org.evdevia.util.http {
	requires jakarta.servlet;

	exports org.evdevia.util.http;
	exports org.evdevia.util.http.sec;
}
