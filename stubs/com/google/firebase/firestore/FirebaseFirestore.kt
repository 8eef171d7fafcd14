// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, a database server that is
// not served here): a small in-memory document store with only the members this app calls.
// Documents live by path under collections; every result is a real play-services Task, complete
// when it is returned. Not the real client: no network, no cache, no persistence.
@file:Suppress("UNCHECKED_CAST")

package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

enum class Source { DEFAULT, SERVER, CACHE }

sealed class FieldValue {
    internal class Increment(val by: Long) : FieldValue()
    internal object ServerTimestamp : FieldValue()

    companion object {
        fun increment(l: Long): FieldValue = Increment(l)
        /**
         * Here a server timestamp becomes the local clock's Timestamp.now() at the moment the
         * write is applied, not a time set by the server as in Firestore.
         */
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

/** One write: [merge] is an update (the document must exist, dotted keys are nested fields). */
internal class Write(val path: String, val fields: Map<String, Any?>, val merge: Boolean)

class FirebaseFirestore private constructor() {
    private val docs = sortedMapOf<String, Map<String, Any?>>()
    private val listeners = mutableMapOf<String, MutableList<EventListener<DocumentSnapshot>>>()

    fun collection(path: String) = CollectionReference(this, path)

    fun batch() = WriteBatch(this)

    /** Runs [function] alone; its buffered writes are applied only if it returns. */
    @Synchronized
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = try {
        // The function runs once, on the calling thread, under the store lock; Firestore runs it
        // asynchronously and may retry it when documents it read change.
        val transaction = Transaction(this)
        val result = function.apply(transaction)
        commit(transaction.writes)
        Tasks.forResult(result)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    @Synchronized
    internal fun read(path: String) = DocumentSnapshot(DocumentReference(this, path), docs[path])

    @Synchronized
    internal fun list(collectionPath: String) =
        docs.keys.filter { it.substringBeforeLast('/') == collectionPath }.map { read(it) }

    internal fun write(writes: List<Write>): Task<Void?> = try {
        commit(writes)
        Tasks.forResult(null)
    } catch (e: FirebaseFirestoreException) {
        Tasks.forException(e)
    }

    /** Applies all [writes] or, when an update finds no document, none of them. */
    @Synchronized
    private fun commit(writes: List<Write>) {
        val staged = LinkedHashMap<String, Map<String, Any?>>()
        for (write in writes) {
            val current = staged[write.path] ?: docs[write.path]
            if (write.merge && current == null) {
                throw FirebaseFirestoreException("NOT_FOUND: No document to update: ${write.path}")
            }
            staged[write.path] = applyFields(if (write.merge) current!! else emptyMap(), write)
        }
        docs.putAll(staged)
        for (path in staged.keys) {
            listeners[path]?.toList()?.forEach { it.onEvent(read(path), null) }
        }
    }

    private fun applyFields(base: Map<String, Any?>, write: Write): Map<String, Any?> {
        val result = base.toMutableMap()
        for ((key, value) in write.fields) {
            val names = if (write.merge) key.split('.') else listOf(key)
            var target = result
            for (name in names.dropLast(1)) {
                val child = (target[name] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
                target[name] = child
                target = child
            }
            target[names.last()] = resolve(target[names.last()], value)
        }
        return result
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        listeners.getOrPut(path) { mutableListOf() } += listener
        // Unlike Firestore, which delivers snapshots later on the main thread, this stub calls the
        // listener at once, inside this call and inside each commit, while the store lock is held.
        listener.onEvent(read(path), null)
        return ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        fun getInstance() = shared

        /** Stored form of [value]: whole numbers as Long, field values worked out against [old]. */
        internal fun resolve(old: Any?, value: Any?): Any? = when (value) {
            is FieldValue.Increment -> when (old) {
                is Long -> old + value.by
                is Double -> old + value.by
                else -> value.by
            }
            is FieldValue.ServerTimestamp -> Timestamp.now()
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> value.entries.associate { it.key.toString() to resolve(null, it.value) }
            is List<*> -> value.map { resolve(null, it) }
            else -> value
        }

        internal fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a is Comparable<*> && b != null && a::class == b::class -> (a as Comparable<Any>).compareTo(b)
            else -> null
        }
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val order: Pair<String, Direction>? = null,
    private val max: Long = Long.MAX_VALUE,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(filter: (DocumentSnapshot) -> Boolean) = Query(db, path, filters + filter, order, max)

    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = FirebaseFirestore.resolve(null, value)
        // A null value never matches here, whereas Firestore's whereEqualTo with null matches
        // documents whose field holds null.
        return where { it.get(field) != null && it.get(field) == wanted }
    }

    fun whereGreaterThan(field: String, value: Any): Query =
        where { (FirebaseFirestore.compare(it.get(field), value) ?: 0) > 0 }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, path, filters + { it.get(field) != null }, field to direction, max)

    fun limit(limit: Long): Query = Query(db, path, filters, order, limit)

    /**
     * The source argument is ignored; Firestore would read from the server or the cache as asked.
     */
    fun get(source: Source = Source.DEFAULT): Task<QuerySnapshot> {
        var found = db.list(path).filter { doc -> filters.all { it(doc) } }
        order?.let { (field, direction) ->
            val ascending = found.sortedWith { a, b -> FirebaseFirestore.compare(a.get(field), b.get(field)) ?: 0 }
            found = if (direction == Direction.ASCENDING) ascending else ascending.reversed()
        }
        return Tasks.forResult(QuerySnapshot(found.take(minOf(max, Int.MAX_VALUE.toLong()).toInt())))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    /** A new document with a fresh 20-character id. */
    fun document(): DocumentReference {
        val chars = ('A'..'Z') + ('a'..'z') + ('0'..'9')
        return document((1..20).map { chars.random() }.joinToString(""))
    }

    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(db, "$path/$name")

    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Tasks.forResult(db.read(path))

    fun set(data: Map<String, Any?>): Task<Void?> = db.write(listOf(Write(path, data, false)))

    fun update(data: Map<String, Any?>): Task<Void?> = db.write(listOf(Write(path, data, true)))

    fun update(field: String, value: Any?): Task<Void?> = update(mapOf(field to value))

    /** Calls [listener] at once and again after every write to this document. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = db.listen(path, listener)
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = field.split('.').fold(data as Any?) { value, name -> (value as? Map<*, *>)?.get(name) }

    fun getString(field: String) = get(field) as String?

    fun getLong(field: String) = (get(field) as Number?)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size() = documents.size
}

/** Writes collected in order and applied together at [commit], all or none. */
class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref.path, data, false) }

    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref.path, data, true) }

    fun update(ref: DocumentReference, field: String, value: Any?) = update(ref, mapOf(field to value))

    /**
     * The writes list is not cleared, so a reused batch applies its earlier writes again;
     * Firestore refuses a batch after commit.
     */
    fun commit(): Task<Void?> = db.write(writes)
}

/** Reads go to the store at once; writes wait until the transaction's function has returned. */
class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = mutableListOf<Write>()

    fun interface Function<T> {
        fun apply(transaction: Transaction): T
    }

    /**
     * Reads after writes are accepted here, whereas a Firestore transaction rejects a read once it
     * has written.
     */
    fun get(ref: DocumentReference) = db.read(ref.path)

    fun update(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += Write(ref.path, data, true) }

    fun update(ref: DocumentReference, field: String, value: Any?) = update(ref, mapOf(field to value))
}
