package xy.ixbero.android.cache

object ClassInitializer {

    /**
     * Makes the JVM initialize the class (run its static initializers) if it has not yet; nothing
     * else.
     */
    fun initialize(clazz: Class<*>) {
        Class.forName(clazz.name, true, clazz.classLoader)
    }
}
