package com.talmetec.client

/**
 * A volatile cached value that is created once from the argument of the first call.
 *
 * If multiple threads attempt to create the cached value at once, a lock will be used to ensure that the value is
 * created only once.  However, the condition checking the existence of the cached value is lock-free.
 */
open class MemoizedValue<T, A>(creator: (A) -> T) {

    private var creator: ((A) -> T)? = creator

    @Volatile
    private var cachedValue: T? = null

    /**
     * The argument is used only on the first successful call; later calls return the cached value
     * and ignore arg.
     */
    fun get(arg: A): T {
        // check if we have a valid cache, with no locks
        var value = cachedValue
        if (value == null) {
            synchronized(this) {
                // check the cache again - it's possible another thread already updated it before we synchronized
                value = cachedValue
                if (value == null) {
                    // If creator throws, nothing is cached and creator is kept, so the next call
                    // tries again.
                    value = creator!!(arg)
                    cachedValue = value
                    // Dropping the lambda releases whatever it captured once the value exists.
                    creator = null
                }
            }
        }
        // If T is nullable and creator returns null, nothing is cached and the next call runs
        // creator again.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

}
