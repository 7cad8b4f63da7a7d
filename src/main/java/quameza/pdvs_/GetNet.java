/*
 * Declares an empty public class with no fields or methods.
 */
package quameza.pdvs_;

public class GetNet {
}
