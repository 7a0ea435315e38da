<?php
// Stand-in for the tramiteapi server's listar_tramites.php (see README): every stored trámite.
require __DIR__ . '/almacen.php';

responder(['data' => tramites()]);
