// Stand-in for Realm's OrderedCollectionChangeSet: callers only test it for null (null = first load).
package io.realm;

public interface OrderedCollectionChangeSet {
}
