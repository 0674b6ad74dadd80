package iq.ailati.app.ui
