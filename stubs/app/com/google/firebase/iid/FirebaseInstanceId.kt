/*
 * Stand-in for Firebase's push-token service (FirebaseInstanceId and InstanceIdResult), which needs
 * Google's servers and Play services and is not reachable here. The token is made on the device, once per
 * run of the app; the Task is the real one of play-services-tasks.
 */
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
