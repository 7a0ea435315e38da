<?php
// Stand-in for the tramiteapi server's reporte_tramites.php (see README): a page listing the stored
// trámites with their codes.
require __DIR__ . '/almacen.php';

header('Content-Type: text/html; charset=utf-8');
?>
<!DOCTYPE html>
<html lang="es">
<head><meta charset="utf-8"><title>Reporte de trámites</title></head>
<body>
<h1>Reporte de trámites</h1>
<table border="1">
<tr><th>Código</th><th>DNI</th><th>Nombre</th><th>Tipo</th><th>Área</th><th>Estado</th><th>Fecha</th></tr>
<?php foreach (tramites() as $t): ?>
<tr><?php foreach ([$t['id'], $t['dni'], "$t[nombres] $t[apellidos]", $t['tipo_documento'],
                    $t['area_destino'], $t['estado'], $t['fecha']] as $celda): ?>
<td><?= htmlspecialchars($celda) ?></td><?php endforeach ?></tr>
<?php endforeach ?>
</table>
</body>
</html>
