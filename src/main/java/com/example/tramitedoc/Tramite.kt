package com.example.tramitedoc

import java.util.UUID

// Modelo de datos de un trámite
data class Tramite(
    val id: String = UUID.randomUUID().toString(),
    val dni: String,
    val nombres: String,
    val apellidos: String,
    val celular: String,
    val tipoDocumento: String,
    val descripcion: String,
    val pdfUri: String?,          // Compatible con pdf_url
    val fecha: String,            // Compatible con fecha
    val estado: String = "Registrado",
    val areaDestino: String,
    val observaciones: String = "Sin observaciones"
)
