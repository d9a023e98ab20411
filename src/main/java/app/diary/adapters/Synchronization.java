/*
 * Declares an empty public class with no fields or methods.
 */
package app.diary.adapters;

public class Synchronization{
}
