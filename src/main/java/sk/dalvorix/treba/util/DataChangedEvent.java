/*
 * Declares an empty type with no fields or methods of its own.
 */
package sk.dalvorix.treba.util;

public class DataChangedEvent {
}
