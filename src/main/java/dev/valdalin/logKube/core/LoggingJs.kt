package dev.valdalin.logKube.core
