/*
 * Turns a raw HTTP result into listener calls: a 2xx status gives onSuccess with a ResponseBody,
 * and any other status or a network failure gives onFailure.
 */
package app.api

import app.check.response.ResponseBody

class UploadCallback(private val listener: UploadResultListener<ResponseBody>) {

    interface UploadResultListener<T> {
        fun onSuccess(response: T)
        fun onFailure()
    }

    fun onResponse(code: Int, body: String) {
        if (code in 200..299) {
            listener.onSuccess(ResponseBody(code, body))
        } else {
            listener.onFailure()
        }
    }

    fun onFailure() = listener.onFailure()
}
