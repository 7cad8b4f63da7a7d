/*
 * Declares an empty utility class with no members.
 */
package quameza.pdvs_.util;

public class JsonPut {
}
