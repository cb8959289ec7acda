/**
 * Stand-in for the maker's utility module org.evdevia.util.aop, with only the members that
 * jackson-rpc2 calls.
 */
module org.evdevia.util.aop {
	exports org.evdevia.util.aop;
	exports org.evdevia.util.aop.i18n;
}
