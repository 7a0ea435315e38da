/*
 * Holds the in-memory list of trámites that the screens read, and talks to the server through
 * Volley. Records enter the list one at a time through registrarTramiteLocal, newest first, or in
 * bulk when cargarTramitesDesdeServidor replaces the contents with the server's data array.
 * obtenerTramite then finds records by id. The two POST calls report back through callbacks and do
 * not touch the list. Every request goes through the queue from obtenerCola, whose responses are
 * delivered on the main thread where the snapshot list can be changed.
 */
package com.example.tramitedoc

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import android.content.Context
import org.json.JSONObject
import java.util.Date

class TramiteViewModel : ViewModel() {

    /**
     * This is a snapshot list, so composables that iterate it recompose on add and clear.
     */
    val listaTramites: SnapshotStateList<Tramite> = mutableStateListOf()

    /** One request queue for every call, started on first use and stopped when the ViewModel is cleared. */
    private var cola: RequestQueue? = null

    /**
     * The context from the first call creates the queue. Later calls reuse that queue and their
     * own context is ignored.
     */
    private fun obtenerCola(context: Context): RequestQueue =
        cola ?: Volley.newRequestQueue(context).also { cola = it }

    /**
     * After stop, the queue dispatches no further requests, so callbacks for anything still
     * pending are not delivered.
     */
    override fun onCleared() {
        cola?.stop()
    }

    fun registrarTramiteLocal(
        dni: String,
        nombres: String,
        apellidos: String,
        celular: String,
        tipoDocumento: String,
        descripcion: String,
        area: String,
        pdfUri: String?
    ) {
        // fecha is Date's default text form. The id, estado and observaciones come from Tramite's
        // defaults, so a local record starts as "Registrado" with a fresh UUID.
        val fecha = Date().toString()

        val nuevo = Tramite(
            dni = dni,
            nombres = nombres,
            apellidos = apellidos,
            celular = celular,
            tipoDocumento = tipoDocumento,
            descripcion = descripcion,
            pdfUri = pdfUri,
            fecha = fecha,
            areaDestino = area
        )

        // Inserting at index 0 puts the newest record at the top of the list screen.
        listaTramites.add(0, nuevo)
    }

    fun obtenerTramite(id: String) : Tramite? {
        // This is a linear scan that returns the first record with an equal id, or null if there
        // is none.
        return listaTramites.find {
            it.id == id
        }
    }

    fun enviarTramiteAlServidor(
        context: Context,
        tramite: Tramite,
        urlServidor: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // The anonymous subclass exists only to supply getParams, which Volley sends as a
        // form-encoded POST body. The reply body is passed through without being checked, so any
        // response Volley treats as success counts as success. A null error message becomes
        // "Error".
        val request = object : StringRequest(
            Request.Method.POST,
            urlServidor,
            { response ->
                onResult(true, response)
            },
            { error ->
                onResult(false, error.message ?: "Error")
            }
        ) {
            // The id, fecha and estado fields are not sent. A null pdfUri is sent as an empty
            // string.
            override fun getParams(): Map<String, String> {
                return hashMapOf(
                    "dni" to tramite.dni,
                    "nombres" to tramite.nombres,
                    "apellidos" to tramite.apellidos,
                    "celular" to tramite.celular,
                    "tipo_documento" to tramite.tipoDocumento,
                    "descripcion" to tramite.descripcion,
                    "area_destino" to tramite.areaDestino,
                    "observaciones" to tramite.observaciones,
                    "pdf_url" to (tramite.pdfUri ?: "")
                )
            }
        }
        obtenerCola(context).add(request)
    }

    fun cargarTramitesDesdeServidor(
        context: Context,
        url: String
    ) {
        val request = StringRequest(
            Request.Method.GET,
            url,
            { response ->
                try {
                    // Mostrar lo que responde el servidor
                    Log.d("RESPUESTA_SERVER", response)

                    // Evitar crash si viene vacío
                    if (response.isNullOrBlank()) {
                        Log.e("ERROR_LISTA", "Respuesta vacía del servidor")
                        return@StringRequest
                    }

                    // A body that is not a JSON object, or one without a data array, throws here
                    // or on the next line. That leaves the list as it was, because clear has not
                    // run yet.
                    val json = JSONObject(response)

                    val lista = json.getJSONArray("data")

                    // The list is cleared only after the array has been parsed. If element 2 of 3
                    // is not an object, getJSONObject throws and the list ends up holding only
                    // element 1.
                    listaTramites.clear()

                    for (i in 0 until lista.length()) {

                        val obj = lista.getJSONObject(i)

                        // optString gives "" for missing keys, so the model's default estado and
                        // observaciones are replaced by "". A missing, null or empty pdf_url is no PDF.
                        val tramite = Tramite(

                            id = obj.optString("id"),
                            dni = obj.optString("dni"),
                            nombres = obj.optString("nombres"),
                            apellidos = obj.optString("apellidos"),
                            celular = obj.optString("celular"),
                            tipoDocumento = obj.optString("tipo_documento"),
                            descripcion = obj.optString("descripcion"),

                            pdfUri = obj.optString("pdf_url").takeUnless { it.isEmpty() || obj.isNull("pdf_url") },

                            fecha = obj.optString("fecha"),
                            estado = obj.optString("estado"),
                            areaDestino = obj.optString("area_destino"),
                            observaciones = obj.optString("observaciones")
                        )

                        listaTramites.add(tramite)
                    }

                } catch (e: Exception) {
                    // Parse failures are only logged; the caller gets no callback. Network errors
                    // below are handled the same way.
                    Log.e("ERROR_JSON", e.toString())
                }
            },
            { error ->
                Log.e("ERROR_VOLLEY", error.toString())
            }
        )

        obtenerCola(context).add(request)
    }

    fun consultarSeguimientoServidor(
        context: Context,
        codigo: String,
        url: String,
        onResult: (Tramite?) -> Unit
    ) {

        val request = object : StringRequest(
            Request.Method.POST,
            url,
            { response ->

                try {
                    // A body that is not JSON, a missing status, a status other than "success",
                    // and a network error all end in onResult(null). The callback therefore runs
                    // once on every path.
                    val json = JSONObject(response)

                    if (json.getString("status") == "success") {

                        val data = json.getJSONObject("data")

                        // Required fields use getString, which throws on a missing key, so one
                        // absent field turns the whole reply into null. optString renders a JSON
                        // null as the text "null", which is why pdf_url is also checked with
                        // isNull. observaciones alone falls back to the model's default text.
                        val tramite = Tramite(
                            id = data.getString("id"),
                            dni = data.getString("dni"),
                            nombres = data.getString("nombres"),
                            apellidos = data.getString("apellidos"),
                            celular = data.getString("celular"),
                            tipoDocumento = data.getString("tipo_documento"),
                            descripcion = data.getString("descripcion"),
                            pdfUri = data.optString("pdf_url").takeUnless { it.isEmpty() || data.isNull("pdf_url") },
                            fecha = data.getString("fecha"),
                            estado = data.getString("estado"),
                            areaDestino = data.getString("area_destino"),
                            observaciones = data.optString("observaciones", "Sin observaciones")
                        )

                        // The record goes only to the caller and is not added to listaTramites, so
                        // obtenerTramite cannot find it afterwards.
                        onResult(tramite)

                    } else {
                        onResult(null)
                    }

                } catch (e: Exception) {
                    onResult(null)
                }

            },
            {
                onResult(null)
            }
        ) {
            // Only the code is posted, exactly as typed, including an empty string.
            override fun getParams(): Map<String, String> {
                return hashMapOf("codigo" to codigo)
            }
        }

        obtenerCola(context).add(request)
    }
}
