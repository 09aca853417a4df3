#!/bin/sh
# Started by AutoUpdateServlet through STAF: autoUpdate.bat <CIS home> <CIS.zip>
# Waits for the web program to exit, then unpacks the new build over the CIS home.
sleep 5
cd "$1" && jar xf "$2"
