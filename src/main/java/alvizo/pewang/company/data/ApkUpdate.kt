package alvizo.pewang.company.data

/** App update checks; the container holds one, and nothing in the app calls it yet. */
class ApkUpdate
