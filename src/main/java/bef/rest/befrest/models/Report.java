/*
 * An empty package-private base type extended by the report classes.
 */
package bef.rest.befrest.models;

class Report {
}
