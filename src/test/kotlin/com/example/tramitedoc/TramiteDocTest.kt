/*
 * Drives the app's Compose screens under Robolectric and checks them against the tramiteapi
 * server. The flows covered are registering with a picked PDF, listing, detail, report, tracking
 * by code, and handling empty or failed responses. Tests seed records with direct HTTP calls, act
 * through the bottom bar and form fields, then check the screen, the shared TramiteViewModel and
 * the server's JSON. Volley delivers replies on the main looper, so every asynchronous check waits
 * through esperar, which idles that looper between polls.
 */
package com.example.tramitedoc

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.android.volley.NetworkDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// Every test runs the app from MainActivity against the tramiteapi stand-in (stubs/), which the
// build starts on this machine and the hosts file names tramites.example.
@RunWith(RobolectricTestRunner::class)
class TramiteDocTest {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * JUnit builds a new instance per test, so each test gets its own eight-digit DNI to find its
     * records among everything else the server holds.
     */
    private val dni = (10000000..99999999).random().toString()

    /** The one TramiteViewModel that viewModel() gives every screen of the activity. */
    private val vm by lazy { ViewModelProvider(rule.activity)[TramiteViewModel::class.java] }

    private fun barra(item: String) = rule.onNode(hasText(item) and isSelectable()).performClick()

    /** Volley answers on the main looper, which Robolectric runs only when it is idled. */
    private fun esperar(condicion: () -> Boolean) = rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condicion() }

    /** Live Volley network threads; one request queue starts four. */
    private fun hilosDeVolley() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }

    /**
     * Uses onAllNodes so that zero matches keeps polling and several matches don't fail.
     */
    private fun esperar(texto: String) = esperar { rule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the stand-in's page; with form fields, POSTs them. */
    private fun servidor(pagina: String, vararg campos: Pair<String, String>): String {
        // With no fields this is a GET; setting doOutput makes HttpURLConnection send a POST whose
        // form-urlencoded body encodes the values but not the keys.
        val conexion = URL("http://tramites.example/tramiteapi/$pagina").openConnection() as HttpURLConnection
        if (campos.isNotEmpty()) {
            conexion.doOutput = true
            conexion.outputStream.write(
                campos.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()
            )
        }
        // Reading the stream sends the request; an HTTP error status throws here and fails the
        // test.
        return conexion.inputStream.reader().readText()
    }

    /**
     * Returns the server's "id" for the new record; the fixed "Falta firma" is what the detail and
     * tracking checks later expect.
     */
    private fun registrarEnServidor(dni: String, area: String) = JSONObject(
        servidor(
            "registrar_tramite.php", "dni" to dni, "nombres" to "Rosa", "apellidos" to "Quispe",
            "area_destino" to area, "observaciones" to "Falta firma"
        )
    ).getString("id")

    @Test
    fun abreEnRegistrarYCadaItemDeLaBarraAbreSuPantalla() {
        rule.onNodeWithText("Registrar Trámite").assertExists()
        barra("Listado")
        rule.onNodeWithText("Ver reporte").assertExists()
        barra("Seguimiento")
        rule.onNodeWithText("Seguimiento de Trámite").assertExists()
        barra("Info")
        // The version appears inside a longer text, hence substring matching.
        rule.onNodeWithText("Versión 1.0", substring = true).assertExists()
        barra("Registrar")
        rule.onNodeWithText("Registrar Trámite").assertExists()
    }

    @Test
    fun registraConPdfYAreaEnElServidorYArribaDeLaLista() {
        val pdf = Uri.parse("content://documentos/oficio")
        shadowOf(rule.activity.contentResolver).setCursor(pdf, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf("oficio.pdf")))
        })
        // Matching the label together with a text-input action targets the field itself; scrolling
        // first reaches fields below the visible area.
        for ((campo, valor) in listOf("DNI" to dni, "Nombres" to "Luis", "Apellidos" to "Díaz", "Descripción" to "Constancia")) {
            rule.onNode(hasText(campo) and hasSetTextAction()).performScrollTo().performTextInput(valor)
        }
        rule.onNodeWithText("Área destino").performScrollTo().performClick()
        rule.onNodeWithText("Tesorería").performClick()

        rule.onNodeWithText("Seleccionar PDF").performScrollTo().performClick()
        // Robolectric records the picker intent instead of launching it; receiveResult then hands
        // back the Uri as if a file were chosen.
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("application/pdf", picker.intent.type)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pdf))
        rule.onNodeWithText("oficio.pdf").assertExists()

        rule.onNode(hasText("Registrar") and !isSelectable()).performScrollTo().performClick()
        // The toast shows only after Volley's reply is processed, so wait before reading it.
        esperar { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Trámite registrado correctamente", ShadowToast.getTextOfLatestToast())

        // The new record must be at index 0 of the view model's list.
        assertEquals(listOf(dni, "Tesorería"), vm.listaTramites[0].let { listOf(it.dni, it.areaDestino) })
        // The server's first entry must be this record, with the content Uri stored as pdf_url.
        val guardado = JSONObject(servidor("listar_tramites.php")).getJSONArray("data").getJSONObject(0)
        assertEquals(listOf(dni, "Díaz", "Tesorería", pdf.toString()),
            listOf("dni", "apellidos", "area_destino", "pdf_url").map(guardado::getString))
    }

    @Test
    fun listadoMuestraLoDelServidorConDetalleYReporte() {
        val otro = (dni.toLong() + 1).toString()
        registrarEnServidor(dni, "Archivo Central")
        registrarEnServidor(otro, "Dirección")
        val hilos = hilosDeVolley()
        barra("Listado")
        // Both records come in one response, so once otro shows, dni is checked without waiting.
        esperar("DNI: $otro")
        rule.onNodeWithText("DNI: $dni").assertExists()
        // A record registered without a PDF has a null pdfUri.
        assertEquals(null, vm.listaTramites.first { it.dni == dni }.pdfUri)

        rule.onNodeWithText("DNI: $otro").performClick()
        rule.onNodeWithText("Detalle del trámite").assertExists()
        rule.onNodeWithText("Área: Dirección").assertExists()
        rule.onNodeWithText("Observaciones: Falta firma").assertExists()

        barra("Listado")
        rule.onNodeWithText("Ver reporte").performClick()
        assertTrue(hilosDeVolley() - hilos <= 4)
        val reporte = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, reporte.action)
        // Fetches the report page directly using the path after "tramiteapi/"; it must list both
        // DNIs.
        val pagina = servidor(reporte.data.toString().substringAfter("tramiteapi/"))
        assertTrue(pagina.contains(dni) && pagina.contains(otro))
    }

    @Test
    fun seguimientoMuestraElTramiteDelCodigoOAvisaQueNoExiste() {
        val codigo = registrarEnServidor(dni, "Coordinación")
        barra("Seguimiento")
        // The tracking screen has a single editable field, so the text-action matcher alone finds
        // it.
        rule.onNode(hasSetTextAction()).performTextInput(codigo)
        rule.onNodeWithText("Consultar").performClick()
        esperar("Área: Coordinación")
        rule.onNodeWithText("Estado: Registrado").assertExists()
        rule.onNodeWithText("Observaciones: Falta firma").assertExists()

        // Code "0" is expected to match no record.
        rule.onNode(hasSetTextAction()).performTextReplacement("0")
        rule.onNodeWithText("Consultar").performClick()
        esperar("No se encontró el trámite.")

        var seguido: Tramite? = null
        // Direct call to check the Tramite passed to the callback; a record created without a PDF
        // gets a null pdfUri.
        vm.consultarSeguimientoServidor(rule.activity, codigo, "http://tramites.example/tramiteapi/seguimiento.php") { seguido = it }
        esperar { seguido != null }
        assertEquals(null, seguido!!.pdfUri)
    }

    @Test
    fun listadoConservaLaListaSiLaRespuestaVieneVaciaOSinData() {
        // Seeds a local record that the two empty loads below must not wipe.
        vm.registrarTramiteLocal(dni, "Ana", "Paz", "", "", "", "Dirección", null)
        // almacen.php answers an empty body; seguimiento.php, without a codigo, a body without "data".
        for (pagina in listOf("almacen.php", "seguimiento.php")) {
            vm.cargarTramitesDesdeServidor(rule.activity, "http://tramites.example/tramiteapi/$pagina")
        }
        // Neither response changes the screen, so the wait counts the two RESPUESTA_SERVER log
        // entries, one per response.
        esperar { ShadowLog.getLogsForTag("RESPUESTA_SERVER").size == 2 }
        assertEquals(listOf(dni), vm.listaTramites.map { it.dni })
    }

    @Test
    fun servidorInalcanzableSeInformaComoFallo() {
        vm.registrarTramiteLocal(dni, "Ana", "Paz", "", "", "", "Dirección", null)
        val hilos = hilosDeVolley()
        var envio: Pair<Boolean, String>? = null
        // Starts non-null so the wait below passes only after the failure callback sets it to
        // null.
        var consulta: Tramite? = vm.listaTramites[0]
        // Port 9 on the host is expected to refuse the connection, so both calls take their error
        // paths.
        vm.enviarTramiteAlServidor(rule.activity, vm.listaTramites[0], "http://tramites.example:9/") { ok, msg -> envio = ok to msg }
        vm.consultarSeguimientoServidor(rule.activity, "1", "http://tramites.example:9/") { consulta = it }
        esperar { envio != null && consulta == null }
        // A failed send reports false with a non-blank message.
        assertEquals(false, envio!!.first)
        assertTrue(envio!!.second.isNotBlank())
        assertTrue(hilosDeVolley() - hilos <= 4)
    }
}
