/*
 * Builds the single-activity Compose interface for registering and tracking document procedures. A
 * bottom bar with four items drives a NavHost, and every screen receives the same
 * TramiteViewModel. Registering adds the record to the view model's in-memory list and also posts
 * it to the server. The list screen reloads that list from the server each time it is shown, and
 * the detail screen looks records up by id in the same list. Tracking asks the server directly and
 * keeps its answer only in the screen's own state.
 */
package com.example.tramitedoc

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The only setup the activity does is to install PantallaNavegacion as the content, so all
        // screens and navigation live in the composables below.
        setContent {
            PantallaNavegacion()
        }
    }
}

@Composable
fun PantallaNavegacion() {
    val navController = rememberNavController()
    // This call sits outside NavHost, so the view model is scoped to the activity rather than to
    // one destination. Passing this one instance to each screen is what lets Registrar, Listado
    // and Detalle share listaTramites.
    val vm: TramiteViewModel = viewModel()

    Scaffold(
        bottomBar = {
            NavigationBar {
                // All four items have selected set to false, so none is highlighted. Each tap
                // calls navigate with no options, which pushes another back-stack entry even if
                // that route is already showing.
                NavigationBarItem(
                    selected = false,
                    onClick = { navController.navigate("registrar") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    label = { Text("Registrar") }
                )
                NavigationBarItem(
                    selected = false,
                    onClick = { navController.navigate("listado") },
                    icon = { Icon(Icons.Filled.List, contentDescription = null) },
                    label = { Text("Listado") }
                )
                NavigationBarItem(
                    selected = false,
                    onClick = { navController.navigate("seguimiento") },
                    icon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    label = { Text("Seguimiento") }
                )
                NavigationBarItem(
                    selected = false,
                    onClick = { navController.navigate("info") },
                    icon = { Icon(Icons.Filled.Info, contentDescription = null) },
                    label = { Text("Info") }
                )
            }
        }
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "registrar",
            modifier = Modifier.padding(padding)
        ) {

            composable("registrar") {
                PantallaRegistrar(vm)
            }

            composable("listado") {
                PantallaListado(navController, vm)
            }

            composable("seguimiento") {
                PantallaSeguimiento(vm)
            }

            // The {id} path segment arrives as a string argument. If it is absent, "" is passed,
            // and PantallaDetalle then draws nothing unless some record in the list has that id.
            composable("detalle/{id}") { entry ->
                val id = entry.arguments?.getString("id")
                PantallaDetalle(id ?: "", vm)
            }

            composable("info") {
                PantallaInfo()
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PantallaRegistrar(vm: TramiteViewModel) {

    val ctx = LocalContext.current

    var dni by remember { mutableStateOf("") }
    var nombres by remember { mutableStateOf("") }
    var apellidos by remember { mutableStateOf("") }
    var celular by remember { mutableStateOf("") }
    var tipo by remember { mutableStateOf("") }
    var desc by remember { mutableStateOf("") }
    // The area starts at the first entry of listaAreas, so the read-only dropdown field shows a
    // value even before the user opens it.
    var area by remember { mutableStateOf(listaAreas[0]) }

    var expanded by remember { mutableStateOf(false) }

    // pdfUri is the value that is stored and sent. pdfNombre is only the label shown under the
    // picker button.
    var pdfUri by remember { mutableStateOf<Uri?>(null) }
    var pdfNombre by remember { mutableStateOf("") }

    // Seleccionar PDF
    val pickPDF = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) {
        // Cancelling the picker delivers null, which clears pdfUri. Only a non-null uri triggers
        // the name lookup below.
        pdfUri = it
        if (it != null) {
            // The display name is read from the first row of the provider query. If the cursor is
            // null, the name becomes "".
            val cursor = ctx.contentResolver.query(it, null, null, null, null)
            cursor?.moveToFirst()
            pdfNombre =
                cursor?.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    ?: ""
            cursor?.close()
        }
    }

    Column(
        modifier = Modifier
            .padding(16.dp)
            .verticalScroll(rememberScrollState())
    ) {

        Text("SISTEMA DE TRÁMITE DOCUMENTARIO", fontSize = 18.sp)
        Spacer(Modifier.height(4.dp))
        Text("Registrar Trámite", fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))

        OutlinedTextField(dni, { dni = it }, Modifier.fillMaxWidth(), label = { Text("DNI") })
        OutlinedTextField(nombres, { nombres = it }, Modifier.fillMaxWidth(), label = { Text("Nombres") })
        OutlinedTextField(apellidos, { apellidos = it }, Modifier.fillMaxWidth(), label = { Text("Apellidos") })
        OutlinedTextField(celular, { celular = it }, Modifier.fillMaxWidth(), label = { Text("Celular") })
        OutlinedTextField(tipo, { tipo = it }, Modifier.fillMaxWidth(), label = { Text("Tipo de solicitud") })
        OutlinedTextField(desc, { desc = it }, Modifier.fillMaxWidth(), label = { Text("Descripción") })

        Spacer(Modifier.height(8.dp))


        // onExpandedChange toggles the menu open or shut. Picking an option or dismissing the menu
        // both set expanded back to false.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {

            // The field is read-only and ignores typing, so its text can only change through the
            // menu. menuAnchor positions the dropdown relative to this field.
            OutlinedTextField(
                value = area,
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor()
                    .fillMaxWidth(),
                readOnly = true,
                label = { Text("Área destino") },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded)
                }
            )

            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                listaAreas.forEach { opcion ->
                    DropdownMenuItem(
                        text = { Text(opcion) },
                        onClick = {
                            area = opcion
                            expanded = false
                        }
                    )
                }
            }
        }


        Spacer(Modifier.height(10.dp))
        // GetContent is filtered to the application/pdf MIME type. The result comes back through
        // the pickPDF callback above.
        Button(
            onClick = {
                pickPDF.launch("application/pdf")
            },
            content = { Text("Seleccionar PDF") }
        )
        Text(pdfNombre)

        Spacer(Modifier.height(10.dp))

        // The local record is added before the request is sent, whatever the request's outcome.
        // The Tramite built next is a separate object with its own generated id. The toast shows a
        // fixed text on success; on failure it shows the message passed by the view model, which
        // is the Volley error text or "Error".
        Button(
            onClick = {
                vm.registrarTramiteLocal(
                    dni, nombres, apellidos, celular,
                    tipo, desc, area, pdfUri?.toString()
                )
                val tramite = Tramite(
                    dni = dni,
                    nombres = nombres,
                    apellidos = apellidos,
                    celular = celular,
                    tipoDocumento = tipo,
                    descripcion = desc,
                    pdfUri = pdfUri?.toString(),
                    fecha = Date().toString(),
                    areaDestino = area
                )

                vm.enviarTramiteAlServidor(
                    ctx,
                    tramite,
                    "http://tramites.example/tramiteapi/registrar_tramite.php"
                ) { success, msg ->
                    Toast.makeText(
                        ctx,
                        if (success) "Trámite registrado correctamente"
                        else msg,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            },
            content = { Text("Registrar") }
        )
    }
}

@Composable
fun PantallaListado(nav: NavController, vm: TramiteViewModel) {

    val ctx = LocalContext.current

    // The Unit key makes this run once each time the destination enters composition, so every
    // visit to Listado reloads the list. A successful load replaces the whole list, including
    // records added locally.
    LaunchedEffect(Unit) {
        vm.cargarTramitesDesdeServidor(
            ctx,
            "http://tramites.example/tramiteapi/listar_tramites.php"
        )
    }

    Column(Modifier.fillMaxSize()) {

        // ACTION_VIEW hands the report address to whatever app on the device handles web links.
        // The report is not loaded inside this app.
        Button(
            onClick = {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://tramites.example/tramiteapi/reporte_tramites.php")
                )
                ctx.startActivity(intent)
            },
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            content = { Text("Ver reporte") }
        )

        Button(
            onClick = { nav.navigate("seguimiento") },
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            content = { Text("Seguimiento") }
        )

        Spacer(Modifier.height(10.dp))

        // This reads the snapshot list during composition, so the cards recompose whenever the
        // view model adds or clears items. Each card opens detalle with that record's id.
        vm.listaTramites.forEach { t ->
            TarjetaTramite(t) { nav.navigate("detalle/${t.id}") }
        }
    }
}

@Composable
fun PantallaDetalle(id: String, vm: TramiteViewModel) {

    // This returns before drawing anything when no record with this id is currently in the list,
    // for example after a reload no longer contains it.
    val t = vm.obtenerTramite(id) ?: return

    Column(Modifier.padding(16.dp)) {
        Text("Detalle del trámite", fontSize = 20.sp)
        Spacer(Modifier.height(8.dp))
        Text("DNI: ${t.dni}")
        Text("Nombre: ${t.nombres} ${t.apellidos}")
        Text("Área: ${t.areaDestino}")
        Text("Estado: ${t.estado}")
        Text("Observaciones: ${t.observaciones}")
    }
}

@Composable
fun TarjetaTramite(t: Tramite, onClick: () -> Unit) {

    // The whole card is the click target and forwards to the onClick passed in by PantallaListado.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(10.dp)
            .clickable { onClick() }
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("DNI: ${t.dni}")
            Text("Nombre: ${t.nombres} ${t.apellidos}")
            Text("Área: ${t.areaDestino}")
            Text("Estado: ${t.estado}")
        }
    }
}

@Composable
fun PantallaSeguimiento(vm: TramiteViewModel) {

    val ctx = LocalContext.current

    var codigo by remember { mutableStateOf("") }
    // resultado holds the last successful lookup. It lives only in this screen and is never
    // written to the view model's list.
    var resultado by remember { mutableStateOf<Tramite?>(null) }
    var cargando by remember { mutableStateOf(false) }

    Column(Modifier.padding(16.dp)) {

        Text("Seguimiento de Trámite", fontSize = 22.sp)

        OutlinedTextField(
            value = codigo,
            onValueChange = { codigo = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código de trámite") }
        )

        Spacer(Modifier.height(6.dp))

        // The button sets cargando to true and clears the old result before sending. The callback,
        // delivered on the main thread by Volley, resets cargando and stores either the record or
        // null.
        Button(
            onClick = {
                cargando = true
                resultado = null
                vm.consultarSeguimientoServidor(
                    ctx,
                    codigo,
                    "http://tramites.example/tramiteapi/seguimiento.php"
                ) {
                    cargando = false
                    resultado = it
                }
            },
            content = { Text("Consultar") }
        )

        Spacer(Modifier.height(10.dp))

        // A found result takes priority. Otherwise the not-found text appears only when no request
        // is in flight and the code field is not empty. While a request is loading, neither branch
        // shows anything.
        when {
            resultado != null -> {
                Text("Estado: ${resultado?.estado}")
                Text("Área: ${resultado?.areaDestino}")
                Text("Observaciones: ${resultado?.observaciones}")
            }

            !cargando && codigo.isNotEmpty() ->
                Text("No se encontró el trámite.")
        }
    }
}

@Composable
fun PantallaInfo() {
    Column(Modifier.padding(16.dp)) {
        Text(
            "Sistema de Trámite Documentario\n" +
                    "Versión 1.0\n" +
                    "Jetpack Compose"
        )
    }
}

/**
 * This list supplies both the dropdown options and the initial area in PantallaRegistrar, so its
 * order decides the default.
 */
val listaAreas = listOf(
    "Mesa de Partes",
    "Secretaría Académica",
    "Dirección",
    "Coordinación",
    "Tesorería",
    "Archivo Central"
)
