<?php
// Stand-in for the tramiteapi server, which can't be had (see README): the trámites that its pages
// store and answer from, newest first, in tramites.json beside this file.

const ARCHIVO = __DIR__ . '/tramites.json';

function tramites(): array
{
    return is_file(ARCHIVO) ? json_decode(file_get_contents(ARCHIVO), true) : [];
}

function guardar(array $tramites): void
{
    file_put_contents(ARCHIVO, json_encode($tramites));
}

function responder(array $respuesta): void
{
    header('Content-Type: application/json; charset=utf-8');
    echo json_encode($respuesta);
}
