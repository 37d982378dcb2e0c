// Stand-in for Play services' PendingResult in a renamed package: a type only.
package gms.api;

public interface PendingResult<R> {
}
