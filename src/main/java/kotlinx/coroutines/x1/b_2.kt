/*
 * Starts a suspending block with a receiver by calling it as a plain function of the receiver and
 * a continuation, then passes its result, suspension or exception on to the completion or scope.
 */
package kotlinx.coroutines.x1

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.o.j.a.e_2
import kotlin.o.j.a.h_2
import kotlinx.coroutines.e0
import kotlinx.coroutines.i1
import kotlinx.coroutines.internal.r
import kotlinx.coroutines.internal.s
import kotlinx.coroutines.internal.x
import kotlinx.coroutines.m

object b_2 {

    // Runs the block right away in the completion's thread context and resumes the completion with its result
    @JvmStatic
    fun <R, T> (suspend R.() -> T).a(receiver: R, completion: Continuation<T>) {
        h_2.a(completion)
        val value = try {
            val context = completion.context
            // The value from x.c is handed back to x.a in the finally block, so that call runs
            // whether the block returns, suspends or throws.
            val oldValue = x.c(context, null)
            try {
                (this as (R, Continuation<T>) -> Any?).invoke(receiver, completion)
            } finally {
                x.a(context, oldValue)
            }
        } catch (e: Throwable) {
            // A throw from the block, x.c or x.a fails the completion, and the return keeps it
            // from also being resumed with a success.
            completion.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes the completion itself later, so nothing more happens here.
        if (value === COROUTINE_SUSPENDED) return
        @Suppress("UNCHECKED_CAST")
        completion.resumeWith(Result.success(value as T))
    }

    // Runs the block in the given scope; returns its final state, or COROUTINE_SUSPENDED while it is not complete
    @JvmStatic
    fun <T, R> b(scope: r<T>, receiver: R, block: suspend R.() -> T): Any? {
        scope.n0()
        val result = try {
            (block as (R, Continuation<T>) -> Any?).invoke(receiver, scope)
        } catch (e: Throwable) {
            // A throw is wrapped in m and then goes through the same state check as a returned
            // value.
            m(e)
        }
        if (result !== COROUTINE_SUSPENDED) {
            val state = scope.N(result)
            if (state !== i1.b) {
                if (state is m) {
                    val cause = state.a
                    val continuation = scope.d
                    // When e0.d() is true and scope.d is an e_2, the cause is passed through s.a
                    // before it is thrown.
                    throw if (e0.d() && continuation is e_2)
                        s.a(cause, continuation)
                    else
                        cause
                }
                return i1.h(state)
            }
        }
        return COROUTINE_SUSPENDED
    }
}
