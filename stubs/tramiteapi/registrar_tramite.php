<?php
// Stand-in for the tramiteapi server's registrar_tramite.php (see README): stores the POSTed trámite.
require __DIR__ . '/almacen.php';

$tramites = tramites();
$tramite = ['id' => (string) (count($tramites) + 1)];
foreach (['dni', 'nombres', 'apellidos', 'celular', 'tipo_documento', 'descripcion',
          'area_destino', 'observaciones', 'pdf_url'] as $campo) {
    $tramite[$campo] = $_POST[$campo] ?? '';
}
$tramite['fecha'] = date('Y-m-d H:i:s');
$tramite['estado'] = 'Registrado';
array_unshift($tramites, $tramite);
guardar($tramites);
responder(['status' => 'success', 'id' => $tramite['id']]);
