<?php
// Stand-in for the tramiteapi server's seguimiento.php (see README): the trámite whose id is the
// POSTed codigo.
require __DIR__ . '/almacen.php';

foreach (tramites() as $tramite) {
    if ($tramite['id'] === ($_POST['codigo'] ?? null)) {
        responder(['status' => 'success', 'data' => $tramite]);
        exit;
    }
}
responder(['status' => 'error', 'message' => 'Trámite no encontrado']);
