#!/bin/sh
# Põe os stand-ins de setupc.exe e devcon.exe nos nomes em que TelaController.criarParPortas os
# procura, dentro da pasta de trabalho do programa (a atual, ou a passada como argumento). Fora do
# Windows esses caminhos são nomes simples, com as barras invertidas.
set -e
origem=$(cd "$(dirname "$0")" && pwd)
cd "${1:-.}"
mkdir -p 'C:\Program Files (x86)\com0com\' x86
cp "$origem/setupc.exe" 'C:\Program Files (x86)\com0com\setupc.exe'
cp "$origem/devcon.exe" x86/devcon.exe
