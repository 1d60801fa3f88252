package registry

/** The views declared by the phases of one rendering configuration; a view name may be declared once. */
class PhaseRegistry {
    private val views = HashSet<String>()

    /** Declares [view]; false when it was declared already. */
    @Synchronized
    fun register(view: String): Boolean = views.add(view)
}
