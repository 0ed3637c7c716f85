#!/bin/sh
echo "prepatch.sh $*"
