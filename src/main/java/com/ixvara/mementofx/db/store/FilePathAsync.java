package com.ixvara.mementofx.db.store;

/**
 * The "async:" file system for the store: file channels that use asynchronous I/O, so that a
 * thread interrupt does not close the store's file. H2 ships it; this class hands on to it.
 */
public class FilePathAsync extends org.h2.store.fs.async.FilePathAsync {
}
